package com.cyvirel.mobileoa.web.webcloud.fragment;

/**
 * The app's web page fragment: the common WebFragment under the app's name.
 */
public class WebFragment extends com.calrezo.commonframework.common.base.WebFragment {

    public interface JsHandlerReceiver extends com.calrezo.commonframework.common.base.WebFragment.JsHandlerReceiver {
    }
}

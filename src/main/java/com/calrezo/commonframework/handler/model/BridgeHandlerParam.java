package com.calrezo.commonframework.handler.model;

import android.app.Activity;
import android.os.Handler;

import com.cyvirel.baseframework.jsbridge.presenter.WebViewPresenter;

/**
 * What a page's bridge handlers share: the main-thread Handler, the page's presenter and its activity.
 */
public class BridgeHandlerParam {
    private final Handler handler;
    private final WebViewPresenter webViewPresenter;
    private final Activity activity;

    public BridgeHandlerParam(Handler handler, WebViewPresenter webViewPresenter, Activity activity) {
        this.handler = handler;
        this.webViewPresenter = webViewPresenter;
        this.activity = activity;
    }

    public Handler getHandler() {
        return handler;
    }

    public WebViewPresenter getWebViewPresenter() {
        return webViewPresenter;
    }

    public Activity getActivity() {
        return activity;
    }
}

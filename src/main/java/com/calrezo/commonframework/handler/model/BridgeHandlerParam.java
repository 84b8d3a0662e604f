package com.calrezo.commonframework.handler.model;

import android.app.Activity;
import android.os.Handler;

import com.calrezo.commonframework.handler.impl.WebViewTopBarUiCallBack;
import com.cyvirel.baseframework.jsbridge.presenter.WebViewPresenter;

/**
 * What a page's bridge handlers share: the main-thread Handler, the page's presenter, its activity and
 * the top-bar callback (set by the activity that owns a toolbar; null otherwise).
 */
public class BridgeHandlerParam {
    private final Handler handler;
    private final WebViewPresenter webViewPresenter;
    private final Activity activity;
    private WebViewTopBarUiCallBack topBarUiCallBack;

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

    public WebViewTopBarUiCallBack getTopBarUiCallBack() {
        return topBarUiCallBack;
    }

    public void setTopBarUiCallBack(WebViewTopBarUiCallBack topBarUiCallBack) {
        this.topBarUiCallBack = topBarUiCallBack;
    }
}

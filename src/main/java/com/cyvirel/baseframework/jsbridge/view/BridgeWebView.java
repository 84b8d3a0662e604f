/*
 * Builds a WebView that turns on JavaScript and exposes its own WebViewPresenter to pages under
 * the name in JS_INTERFACE. Page script can then post bridge messages to the native handlers.
 */
package com.cyvirel.baseframework.jsbridge.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.cyvirel.baseframework.jsbridge.presenter.WebViewPresenter;

/**
 * A WebView with a page bridge: its WebViewPresenter is the JavaScript interface "EABridge"
 * (protocol in WebViewPresenter).
 */
public class BridgeWebView extends WebView {
    public static final String JS_INTERFACE = "EABridge";

    private final WebViewPresenter webViewPresenter;

    public BridgeWebView(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public BridgeWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The presenter is created before the interface is added, and this one instance is kept in
        // a final field for the life of the view.
        webViewPresenter = new WebViewPresenter(this);
        getSettings().setJavaScriptEnabled(true);
        // The interface is added in the constructor, so it is in place before any page can load.
        addJavascriptInterface(webViewPresenter, JS_INTERFACE);
    }

    public WebViewPresenter getWebViewPresenter() {
        return webViewPresenter;
    }
}

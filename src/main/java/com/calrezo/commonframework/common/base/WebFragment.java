/*
 * Builds its BridgeWebView in onCreateView: it wires the page-finished and title callbacks,
 * registers the receiver's bridge handlers and then loads the resolved URL. onDestroyView undoes
 * this in reverse, unregistering handlers before destroying the view. The receiver and the
 * listener are read from their fields when each callback fires. The receiver must therefore be set
 * before the view is created to get registration, while setting it later still affects title
 * delivery.
 */
package com.calrezo.commonframework.common.base;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calrezo.commonframework.common.base.util.WebViewUtils;
import com.calrezo.commonframework.common.base.vm.interfaces.OnWebViewLoadFinishListener;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.cyvirel.baseframework.jsbridge.view.BridgeWebView;

import java.io.Serializable;
import java.util.Map;

/**
 * Shows one web page in a BridgeWebView. Its arguments: LOAD_URL, the page (resolved by WebViewUtils,
 * with the token and env added), and "paramMap", a map whose entries are added to the URL as they are.
 * The receiver registers its bridge handlers when the view is made and drops them when it is destroyed,
 * and hears each page title; the load-finish listener hears each finished page.
 */
public class WebFragment extends Fragment {
    public static final String LOAD_URL = "load_url";
    public static final String PARAM_MAP = "paramMap";

    public interface JsHandlerReceiver {
        void registerJsHandler(BridgeWebView webView, BridgeHandlerParam param);

        void unregisterJsHandler(BridgeWebView webView);

        void receiveTitle(String title);
    }

    protected BridgeWebView mWebView;
    private JsHandlerReceiver jsHandlerReceiver;
    private OnWebViewLoadFinishListener onWebViewLoadFinishListener;

    public void setJsHandlerReceiver(JsHandlerReceiver jsHandlerReceiver) {
        this.jsHandlerReceiver = jsHandlerReceiver;
    }

    public void setOnWebViewLoadFinishListener(OnWebViewLoadFinishListener listener) {
        this.onWebViewLoadFinishListener = listener;
    }

    public BridgeWebView getWebView() {
        return mWebView;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        mWebView = new BridgeWebView(getActivity());
        // Turns on DOM storage so pages that use localStorage can work.
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (onWebViewLoadFinishListener != null) {
                    onWebViewLoadFinishListener.onLoadFinish();
                }
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Empty or null titles are dropped, so the receiver only hears real titles.
                if (jsHandlerReceiver != null && !TextUtils.isEmpty(title)) {
                    jsHandlerReceiver.receiveTitle(title);
                }
            }
        });
        if (jsHandlerReceiver != null) {
            // Handlers get a main-looper Handler, the view's presenter and the activity, so they
            // can post UI work and open dialogs. Registration comes before loadUrl so the page
            // finds its handlers as soon as it calls them.
            jsHandlerReceiver.registerJsHandler(mWebView, new BridgeHandlerParam(new Handler(Looper.getMainLooper()),
                    mWebView.getWebViewPresenter(), getActivity()));
        }
        // Without arguments, or with an empty LOAD_URL, nothing is loaded and a blank view is
        // returned.
        String url = getArguments() == null ? null : getArguments().getString(LOAD_URL);
        if (!TextUtils.isEmpty(url)) {
            mWebView.loadUrl(resolve(url));
        }
        return mWebView;
    }

    /**
     * Only reached with a non-empty URL, which means arguments exist, so getArguments() is
     * non-null here. The order is the base URL from webUrl, then the map entries, then the token,
     * then env.
     */
    private String resolve(String url) {
        String target = WebViewUtils.INSTANCES.webUrl(url);
        Serializable paramMap = getArguments().getSerializable(PARAM_MAP);
        if (paramMap instanceof Map) {
            StringBuilder sb = new StringBuilder(target);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) paramMap).entrySet()) {
                if (entry.getKey() != null && entry.getValue() != null) {
                    // Example: "page" with {a=1, b=2} becomes "page?a=1&b=2", and "page?x=0" with
                    // {a=1} becomes "page?x=0&a=1". Entries follow the map's iteration order, and
                    // an entry with a null key or value is skipped.
                    sb.append(sb.indexOf("?") >= 0 ? "&" : "?").append(entry.getKey()).append("=").append(entry.getValue());
                }
            }
            target = sb.toString();
        }
        return WebViewUtils.INSTANCES.addEnvUrl(WebViewUtils.INSTANCES.addTokenUrl(target));
    }

    @Override
    public void onDestroyView() {
        if (jsHandlerReceiver != null) {
            jsHandlerReceiver.unregisterJsHandler(mWebView);
        }
        // Handlers are unregistered while the view is still alive, then the WebView is destroyed
        // before the fragment releases its view.
        mWebView.destroy();
        super.onDestroyView();
    }
}

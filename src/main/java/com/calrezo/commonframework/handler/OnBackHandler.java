/*
 * Handles the page's goBack call. After the name check, the activity decides first: if it
 * implements the nested IBackWebView, it handles back itself. Otherwise the web view steps back
 * through its own history when it has any. Every call past the name check answers state 0, even
 * when nothing moved.
 */
package com.calrezo.commonframework.handler;

import android.app.Activity;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;
import com.cyvirel.baseframework.jsbridge.bean.JSCallbackBean;
import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;

/**
 * historygoHandler: apiName "goBack" takes the page back: through the activity when it is an
 * IBackWebView, else through the web view's history.
 */
public class OnBackHandler implements BridgeHandler {

    /**
     * Implemented by an activity that takes over back navigation asked for by the page; when it is
     * present, the web view history is not touched.
     */
    public interface IBackWebView {
        void onHandlerBack();
    }

    private final BridgeHandlerParam bridgeHandlerParam;

    public OnBackHandler(BridgeHandlerParam bridgeHandlerParam) {
        this.bridgeHandlerParam = bridgeHandlerParam;
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        BridgeHandlerParserModel model = BridgeHandlerParser.convert(data);
        String apiName = model == null ? null : model.getApiName();
        if (!"goBack".equals(apiName)) {
            function.onCallBack(JSCallbackBean.fail("未知的apiName"));
            return;
        }
        Activity activity = bridgeHandlerParam.getActivity();
        WebView webView = bridgeHandlerParam.getWebViewPresenter().getWebView();
        if (activity instanceof IBackWebView) {
            ((IBackWebView) activity).onHandlerBack();
        } else if (webView != null && webView.canGoBack()) {
            webView.goBack();
        }
        // Sent even when neither branch acted, for example at the first history entry inside an
        // activity that does not implement IBackWebView.
        function.onCallBack(JSCallbackBean.of(0, new JSONObject()));
    }
}

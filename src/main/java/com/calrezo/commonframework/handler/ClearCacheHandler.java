/*
 * Answers the page's clearCache call by wiping the web view's cache and every cookie, then
 * replying state 0 with an empty object. The call data is parsed first, and the api name and the
 * presenter's web view are checked together. A wrong name, data that does not parse, or a missing
 * web view all get the same failure and change nothing.
 */
package com.calrezo.commonframework.handler;

import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;
import com.cyvirel.baseframework.jsbridge.bean.JSCallbackBean;
import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;

/**
 * clearCacheHandler: "clearCache" clears the web view's cache (memory and disk) and all cookies.
 */
public class ClearCacheHandler implements BridgeHandler {
    private final BridgeHandlerParam bridgeHandlerParam;

    public ClearCacheHandler(BridgeHandlerParam bridgeHandlerParam) {
        this.bridgeHandlerParam = bridgeHandlerParam;
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        BridgeHandlerParserModel model = BridgeHandlerParser.convert(data);
        String apiName = model == null ? null : model.getApiName();
        WebView webView = bridgeHandlerParam.getWebViewPresenter().getWebView();
        if (!"clearCache".equals(apiName) || webView == null) {
            function.onCallBack(JSCallbackBean.fail("未知的apiName"));
            return;
        }
        // Passing true also deletes the disk cache files, not only the in-memory cache.
        webView.clearCache(true);
        // removeAllCookies exists only from API 21, so older devices use the synchronous
        // removeAllCookie. The null means no completion callback, so the answer below may be sent
        // before removal ends.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieManager.getInstance().removeAllCookie();
        }
        function.onCallBack(JSCallbackBean.of(0, new JSONObject()));
    }
}

/*
 * Opens or closes web screens at the page's request. openPage needs a non-empty url, which goes as
 * an extra to a new WebActivityWithNoBar started from the current activity. closePage finishes the
 * current activity. Both answer state 0 after acting, while a missing url or any other name fails
 * and returns early, so only one answer is sent.
 */
package com.calrezo.commonframework.handler;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.calrezo.commonframework.common.base.WebActivityWithNoBar;
import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;
import com.cyvirel.baseframework.jsbridge.bean.JSCallbackBean;
import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;

/**
 * pageHandler: "openPage" {url} opens the URL in a new WebActivityWithNoBar; "closePage" closes this page.
 */
public class PageBridgeHandler implements BridgeHandler {
    private final BridgeHandlerParam bridgeHandlerParam;

    public PageBridgeHandler(BridgeHandlerParam bridgeHandlerParam) {
        this.bridgeHandlerParam = bridgeHandlerParam;
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        BridgeHandlerParserModel model = BridgeHandlerParser.convert(data);
        String apiName = model == null ? null : model.getApiName();
        JSONObject params = BridgeHandlerParser.paramsOf(model);
        Activity activity = bridgeHandlerParam.getActivity();
        if ("openPage".equals(apiName)) {
            String url = params.getString("url");
            if (TextUtils.isEmpty(url)) {
                function.onCallBack(JSCallbackBean.fail("缺少url"));
                return;
            }
            // The new screen reads its address from the WebActivityWithNoBar.URL extra; the
            // current screen stays below it on the back stack.
            activity.startActivity(new Intent(activity, WebActivityWithNoBar.class).putExtra(WebActivityWithNoBar.URL, url));
        } else if ("closePage".equals(apiName)) {
            // finish only schedules the close, so the page still gets the state 0 answer below.
            activity.finish();
        } else {
            function.onCallBack(JSCallbackBean.fail("未知的apiName"));
            return;
        }
        function.onCallBack(JSCallbackBean.of(0, new JSONObject()));
    }
}

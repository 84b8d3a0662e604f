/*
 * Lets the page ask for a phone call or a browser. handle parses apiName and params, maps
 * callPhone to the phone key and openBrowser to the url key, and checks that value. It then passes
 * the value to AppUtil and answers with state 0 and an empty object.
 */
package com.cyvirel.baseframework.jsbridge.handler;

import android.app.Activity;
import android.text.TextUtils;

import com.cyvirel.mobileoa.web.webcloud.utils.AppUtil;
import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;
import com.cyvirel.baseframework.jsbridge.bean.JSCallbackBean;
import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;

/**
 * systemComponentHandler: "callPhone" {phone} opens the dialer on the number; "openBrowser" {url} opens
 * the URL in the browser.
 */
public class SystemComponentHandler implements BridgeHandler {
    private final Activity activity;

    public SystemComponentHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        BridgeHandlerParserModel model = BridgeHandlerParser.convert(data);
        String apiName = model == null ? null : model.getApiName();
        JSONObject params = BridgeHandlerParser.paramsOf(model);
        // Choosing the parameter key also checks the apiName: any other name, or a null one, gives
        // null.
        String key = "callPhone".equals(apiName) ? "phone" : "openBrowser".equals(apiName) ? "url" : null;
        if (key == null) {
            function.onCallBack(JSCallbackBean.fail("未知的apiName"));
            return;
        }
        String value = params.getString(key);
        // An absent or empty value is refused, with a failure message that ends in the missing
        // key's name.
        if (TextUtils.isEmpty(value)) {
            function.onCallBack(JSCallbackBean.fail("缺少" + key));
            return;
        }
        if ("phone".equals(key)) {
            AppUtil.callTelphone(activity, value);
        } else {
            AppUtil.jumpToBrowser(value, activity);
        }
        // Success is sent as soon as the AppUtil call returns, and it does not confirm that the
        // dialer or browser actually opened.
        function.onCallBack(JSCallbackBean.of(0, new JSONObject()));
    }
}

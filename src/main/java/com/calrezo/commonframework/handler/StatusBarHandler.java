/*
 * Lets the page recolour the status bar. The color string goes through Color.parseColor, and any
 * parse failure, including a missing color key, becomes a failed answer before the window is
 * touched. On devices below Android 5 the call still answers state 0 without changing anything.
 */
package com.calrezo.commonframework.handler;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;

import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;
import com.cyvirel.baseframework.jsbridge.bean.JSCallbackBean;
import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;

/**
 * setStatusBarHandler: "setColor" {color: "#RRGGBB"} sets the status bar colour (Android 5 and later).
 */
public class StatusBarHandler implements BridgeHandler {
    private final Activity activity;

    public StatusBarHandler(BridgeHandlerParam bridgeHandlerParam, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        BridgeHandlerParserModel model = BridgeHandlerParser.convert(data);
        String apiName = model == null ? null : model.getApiName();
        JSONObject params = BridgeHandlerParser.paramsOf(model);
        if (!"setColor".equals(apiName)) {
            function.onCallBack(JSCallbackBean.fail("未知的apiName"));
            return;
        }
        int color;
        try {
            // parseColor throws IllegalArgumentException for an unknown string and
            // NullPointerException when color is absent; catching RuntimeException covers both. It
            // also accepts #AARRGGBB and colour names such as red.
            color = Color.parseColor(params.getString("color"));
        } catch (RuntimeException e) {
            function.onCallBack(JSCallbackBean.fail("颜色无效"));
            return;
        }
        // setStatusBarColor exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setStatusBarColor(color);
        }
        function.onCallBack(JSCallbackBean.of(0, new JSONObject()));
    }
}

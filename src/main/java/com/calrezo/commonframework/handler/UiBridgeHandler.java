/*
 * Serves the page's simple UI requests: a toast with the given message, or showing and hiding a
 * loading bar. The activity comes from BridgeHandlerParam. toast needs a non-empty message, while
 * progress reads show as a boolean. The successful branches share one state 0 answer at the end,
 * and the failing branches return early so only one answer is sent.
 */
package com.calrezo.commonframework.handler;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.calrezo.commonframework.R;
import com.calrezo.commonframework.view.NetProgressBar;
import com.cyvirel.baseframework.common.view.MyToast;
import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;
import com.cyvirel.baseframework.jsbridge.bean.JSCallbackBean;
import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;

/**
 * uiHandler: "toast" {message} shows a toast; "progress" {show} shows or hides the activity's NetProgressBar.
 */
public class UiBridgeHandler implements BridgeHandler {
    private final BridgeHandlerParam bridgeHandlerParam;

    public UiBridgeHandler(BridgeHandlerParam bridgeHandlerParam) {
        this.bridgeHandlerParam = bridgeHandlerParam;
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        BridgeHandlerParserModel model = BridgeHandlerParser.convert(data);
        String apiName = model == null ? null : model.getApiName();
        JSONObject params = BridgeHandlerParser.paramsOf(model);
        Activity activity = bridgeHandlerParam.getActivity();
        if ("toast".equals(apiName)) {
            String message = params.getString("message");
            if (TextUtils.isEmpty(message)) {
                function.onCallBack(JSCallbackBean.fail("缺少message"));
                return;
            }
            MyToast.show(activity, message);
        } else if ("progress".equals(apiName)) {
            View view = activity.findViewById(R.id.net_progress_bar);
            // The layout's view with id net_progress_bar is used when it is a NetProgressBar.
            // Otherwise a new NetProgressBar is created on each call.
            NetProgressBar bar = view instanceof NetProgressBar ? (NetProgressBar) view : new NetProgressBar(activity);
            // getBooleanValue gives false for a missing key, so a progress call without show hides
            // the bar.
            if (params.getBooleanValue("show")) {
                bar.show();
            } else {
                bar.hide();
            }
        } else {
            function.onCallBack(JSCallbackBean.fail("未知的apiName"));
            return;
        }
        function.onCallBack(JSCallbackBean.of(0, new JSONObject()));
    }
}

/*
 * Bridges the page's pay call to PaymentService. The orderInfo string from the params goes to the
 * service together with the activity given at construction. The answer is sent later from the
 * payment callback, not at the end of handle. A wrong api name or missing orderInfo fails at once
 * without touching the service.
 */
package com.calrezo.commonframework.handler;

import android.app.Activity;
import android.text.TextUtils;

import com.cyvirel.payment.PaymentService;
import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;
import com.cyvirel.baseframework.jsbridge.bean.JSCallbackBean;
import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;

/**
 * payHandler: "pay" {orderInfo} hands the order to the payment service and answers its result: state 0
 * with {"paid": true} when paid, else state 2 with {"paid": false, "message"}.
 */
public class PayHandler implements BridgeHandler {
    /**
     * The activity passed directly to the constructor is the one the payment service runs against;
     * BridgeHandlerParam is not read here.
     */
    private final Activity activity;

    public PayHandler(BridgeHandlerParam bridgeHandlerParam, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(String data, final CallBackFunction function) {
        BridgeHandlerParserModel model = BridgeHandlerParser.convert(data);
        String apiName = model == null ? null : model.getApiName();
        JSONObject params = BridgeHandlerParser.paramsOf(model);
        String orderInfo = params.getString("orderInfo");
        if (!"pay".equals(apiName)) {
            function.onCallBack(JSCallbackBean.fail("未知的apiName"));
        } else if (TextUtils.isEmpty(orderInfo)) {
            function.onCallBack(JSCallbackBean.fail("缺少orderInfo"));
        } else {
            // function is final so the anonymous callback can answer the page after handle has
            // returned.
            PaymentService.pay(activity, orderInfo, new PaymentService.PayCallback() {
                @Override
                public void onResult(boolean paid, String message) {
                    JSONObject answer = new JSONObject();
                    answer.put("paid", paid);
                    // message is put on success as well, so a paid answer also carries whatever
                    // message the service gave.
                    answer.put("message", message);
                    function.onCallBack(JSCallbackBean.of(paid ? 0 : 2, answer));
                }
            });
        }
    }
}

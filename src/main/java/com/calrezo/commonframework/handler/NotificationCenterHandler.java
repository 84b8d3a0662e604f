/*
 * Lets a page broadcast a named message to native subscribers through the default EventBus. The
 * call data is parsed once, and paramsOf gives an empty object on bad data, so reading name never
 * meets null params. The checks run in order: the api name first, then a non-empty name. Only then
 * is the event posted and state 0 answered.
 */
package com.calrezo.commonframework.handler;

import android.text.TextUtils;

import com.calrezo.commonframework.common.base.model.Native2H5MsgModel;
import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;
import com.cyvirel.baseframework.jsbridge.bean.JSCallbackBean;
import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;

import org.greenrobot.eventbus.EventBus;

/**
 * notificationCenterHandler: "postNotification" {name, data} posts a Native2H5MsgModel to every open web
 * screen.
 */
public class NotificationCenterHandler implements BridgeHandler {
    public NotificationCenterHandler(BridgeHandlerParam bridgeHandlerParam) {
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        BridgeHandlerParserModel model = BridgeHandlerParser.convert(data);
        String apiName = model == null ? null : model.getApiName();
        JSONObject params = BridgeHandlerParser.paramsOf(model);
        // Read before the api name check; on unparsable data this yields null rather than
        // throwing.
        String name = params.getString("name");
        if (!"postNotification".equals(apiName)) {
            function.onCallBack(JSCallbackBean.fail("未知的apiName"));
        } else if (TextUtils.isEmpty(name)) {
            function.onCallBack(JSCallbackBean.fail("缺少name"));
        } else {
            // A missing data key gives the event null data rather than a failed answer.
            EventBus.getDefault().post(new Native2H5MsgModel(name, params.getJSONObject("data")));
            function.onCallBack(JSCallbackBean.of(0, new JSONObject()));
        }
    }
}

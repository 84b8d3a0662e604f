package com.calrezo.commonframework.handler.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;

public class BridgeHandlerParser {

    /**
     * @return the parsed {"apiName", "params"}, or null when data does not parse
     */
    public static BridgeHandlerParserModel convert(String data) {
        try {
            return JSON.parseObject(data, BridgeHandlerParserModel.class);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return the call's params, or an empty object when the data did not parse or carried none
     */
    public static JSONObject paramsOf(BridgeHandlerParserModel model) {
        return model == null || model.getParamsObj() == null ? new JSONObject() : model.getParamsObj();
    }
}

package com.calrezo.commonframework.handler.utils;

import com.alibaba.fastjson.JSON;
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
}

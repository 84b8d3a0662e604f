package com.calrezo.commonframework.handler.model;

import com.alibaba.fastjson.JSONObject;

/**
 * A page call's data: {"apiName": "...", "params": {...}}.
 */
public class BridgeHandlerParserModel {
    private String apiName;
    private JSONObject params;

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public JSONObject getParamsObj() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }

    /**
     * @return the params as cls, or null when they are missing or do not fit
     */
    public <T> T convertParamsObj(Class<T> cls) {
        try {
            return params == null ? null : params.toJavaObject(cls);
        } catch (Exception e) {
            return null;
        }
    }
}

package com.cyvirel.baseframework.jsbridge.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * Answer to the page, sent as JSON {"state": 0, "data": {...}}; state 0 means done.
 */
public class JSCallbackBean<T> {
    public T data;
    public int state;

    /**
     * The JSON text of an answer with this state and data.
     */
    public static String of(int state, Object data) {
        JSCallbackBean<Object> bean = new JSCallbackBean<>();
        bean.state = state;
        bean.data = data;
        return JSON.toJSONString(bean);
    }

    /**
     * A refused or failed answer (state 1) whose data is {"message": message}.
     */
    public static String fail(String message) {
        JSONObject data = new JSONObject();
        data.put("message", message);
        return of(1, data);
    }
}

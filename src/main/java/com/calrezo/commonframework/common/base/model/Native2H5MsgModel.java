package com.calrezo.commonframework.common.base.model;

import com.alibaba.fastjson.JSONObject;

/**
 * A notification posted by a page (notificationCenterHandler) to every open web screen.
 */
public class Native2H5MsgModel {
    private final String name;
    private final JSONObject data;

    public Native2H5MsgModel(String name, JSONObject data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public JSONObject getData() {
        return data;
    }
}

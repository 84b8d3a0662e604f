package com.cyvirel.baseframework.common.utils;

import com.alibaba.fastjson.JSON;

public class JsonUtils {

    /**
     * @return the parsed object, or null when the text does not parse
     */
    public static <T> T parseJson(String json, Class<T> cls) {
        try {
            return JSON.parseObject(json, cls);
        } catch (Exception e) {
            return null;
        }
    }
}

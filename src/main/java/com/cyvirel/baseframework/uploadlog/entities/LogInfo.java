/*
 * Represents an event record made through LogInfoBuilder. Its text form is the id, a space and
 * then the attributes as JSON, for example click {"page":"home"}.
 */
package com.cyvirel.baseframework.uploadlog.entities;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

/**
 * One recorded event: its id and attributes.
 */
public class LogInfo {
    private final String eventId;
    private final Map<String, String> attrMap;

    /**
     * The constructor is private, so LogInfoBuilder.build is the only way to create one.
     */
    private LogInfo(String eventId, Map<String, String> attrMap) {
        this.eventId = eventId;
        this.attrMap = attrMap;
    }

    @Override
    public String toString() {
        return eventId + " " + JSON.toJSONString(attrMap);
    }

    public static class LogInfoBuilder {
        private String eventId;
        /**
         * Starts empty, so an event built without an attrMap call prints {}. attrMap replaces the
         * whole map rather than adding to it.
         */
        private Map<String, String> attrMap = new HashMap<>();

        public LogInfoBuilder eventId(String eventId) {
            this.eventId = eventId;
            return this;
        }

        public LogInfoBuilder attrMap(Map<String, String> attrMap) {
            this.attrMap = attrMap;
            return this;
        }

        public LogInfo build() {
            return new LogInfo(eventId, attrMap);
        }
    }
}

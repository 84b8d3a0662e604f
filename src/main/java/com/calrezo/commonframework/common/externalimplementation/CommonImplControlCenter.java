package com.calrezo.commonframework.common.externalimplementation;

import com.calrezo.commonframework.common.externalimplementation.interfaces.IPushMsgForwardBuilder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The implementations the app hands to the common framework, by name.
 */
public enum CommonImplControlCenter {
    INSTANCE;

    private final Map<String, IPushMsgForwardBuilder> pushMsgForwardBuilderMap = new LinkedHashMap<>();

    public Map<String, IPushMsgForwardBuilder> getPushMsgForwardBuilderMap() {
        return pushMsgForwardBuilderMap;
    }
}

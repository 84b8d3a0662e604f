package com.cyvirel.baseframework.network.api.interfaces.builder;

import com.cyvirel.baseframework.network.api.constant.Constant;

/**
 * Gives the hosts by key (ApiConstants) and joins request paths to them.
 */
public interface IUrlBuilder {
    String getUrl(String oldUri, Constant.REQUEST_TYPE request_type);

    String getTargetHost(String hostKey);

    String getTargetHost(String hostKey, int type);
}

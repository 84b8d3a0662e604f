/*
 * Acts as a process-wide holder for network settings, reached through
 * instance.getNetWorkApi().getNetWorkApiBuilder(): a URL builder and a map of default headers.
 * Each nested object is created once and handed out as is, so callers change the header map in
 * place.
 */
package com.cyvirel.baseframework.common.utils.network;

import com.cyvirel.baseframework.network.api.interfaces.builder.IUrlBuilder;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the app's network API settings: the URL builder and the default headers. The Application
 * fills them at start.
 */
public enum NetWorkApiUntil {
    instance;

    private final NetWorkApi netWorkApi = new NetWorkApi();

    public NetWorkApi getNetWorkApi() {
        return netWorkApi;
    }

    public static class NetWorkApi {
        private final NetWorkApiBuilder builder = new NetWorkApiBuilder();

        public NetWorkApiBuilder getNetWorkApiBuilder() {
            return builder;
        }
    }

    public static class NetWorkApiBuilder {
        /**
         * Null until setUrlBuilder is called, and getUrlBuilder returns null before then.
         */
        private IUrlBuilder urlBuilder;
        private final HeaderBuilder headerBuilder = new HeaderBuilder();

        /**
         * Returns this builder so that calls can be chained.
         */
        public NetWorkApiBuilder setUrlBuilder(IUrlBuilder urlBuilder) {
            this.urlBuilder = urlBuilder;
            return this;
        }

        public IUrlBuilder getUrlBuilder() {
            return urlBuilder;
        }

        public HeaderBuilder getHeaderBuilder() {
            return headerBuilder;
        }
    }

    public static class HeaderBuilder {
        private final Map<String, String> defaultHeaders = new HashMap<>();

        public Map<String, String> getDefaultHeaders() {
            // Returns the live map, not a copy, so entries put into it are seen by every later
            // reader.
            return defaultHeaders;
        }
    }
}

/*
 * Lists the request scheme choice passed to IUrlBuilder.getUrl: plain HTTP or HTTPS.
 */
package com.cyvirel.baseframework.network.api.constant;

public class Constant {
    public enum REQUEST_TYPE {
        HTTP, HTTPS
    }
}

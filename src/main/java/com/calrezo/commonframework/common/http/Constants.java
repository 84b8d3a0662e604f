package com.calrezo.commonframework.common.http;

/**
 * The hosts of the current environment, set by UrlBuilder.initUrl.
 */
public class Constants {
    public static String HOST_HTTP;
    public static String HOST_HTTPS;
    public static String HOST_UPLOAD;
    public static String HOST_WAP;
    public static String HOST_DOWNLOAD;
}

/*
 * Holds the host for each server role in one static map shared by all UrlBuilder instances.
 * initUrl, run by the constructor, picks a host set by the environment code from
 * LocalInfoControlCenter, writes it into Constants and copies the five values into the map,
 * replacing anything update() stored earlier. getUrl puts the HTTP or HTTPS host in front of a
 * request path. getTargetHost and the static getters read single entries by key.
 */
package com.calrezo.commonframework.common.http;

import android.text.TextUtils;

import com.cyvirel.baseframework.common.ApiConstants;
import com.cyvirel.baseframework.network.api.constant.Constant;
import com.cyvirel.baseframework.network.api.interfaces.builder.IUrlBuilder;
import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;

import java.util.HashMap;
import java.util.Map;

/**
 * UrlBuilder的具体使用:
 * 重写IUrlBuilder接口,使用Map的方式，通过Key找到相应的HOST,
 * 并且统一管理他们,拼接URL。
 * 注意：一定要自定控制关键词的统一
 */

public class UrlBuilder implements IUrlBuilder {

    /**
     * Static, so every instance and the static getters see the same entries; for each key the last
     * initUrl or update call wins.
     */
    private static Map<String, String> hostMap = new HashMap<String, String>();

    public UrlBuilder() {
        initUrl();
    }

    @Override
    public String getUrl(String oldUri, Constant.REQUEST_TYPE request_type) {

        StringBuilder url = new StringBuilder();
        // Only HTTP and HTTPS pick a host; for any other request type the path is returned as
        // given, with no host in front.
        switch (request_type) {
            case HTTP:
                url.append(hostMap.get(ApiConstants.HOST_HTTP_KEY));
                break;
            case HTTPS:
                url.append(hostMap.get(ApiConstants.HOST_HTTPS_KEY));
                break;
            default:
                break;
        }
        url.append(oldUri);
        return url.toString();
    }


    public void initUrl() {
        // Codes 0 to 5 each set all five Constants fields; any other code matches no case, so the
        // fields keep their previous values and those are what get copied into the map.
        switch (LocalInfoControlCenter.INSTANCES.getEnv()) {
            case 0:
                Constants.HOST_HTTP = "http://test.wx.api.it.vendor-a.example";
                Constants.HOST_HTTPS = "https://test.wx.api.it.vendor-a.example";
                Constants.HOST_UPLOAD = "http://203.0.113.52:8007/upload/file/multiUpload";
                Constants.HOST_WAP = "https://h5test.shop-b.example";
                Constants.HOST_DOWNLOAD = "http://m4test.shop-b.example/appdownload/app.html";

                break;
            case 1:
                Constants.HOST_HTTP = "http://dmy.wx.api.it.vendor-a.example";
                Constants.HOST_HTTPS = "https://dmy.wx.api.it.vendor-a.example";
                Constants.HOST_UPLOAD = "http://172.29.7.162:19080/upload/file/multiUpload";
                Constants.HOST_WAP = "https://h5dev.shop-b.example";
                Constants.HOST_DOWNLOAD = "http://m4dev.shop-b.example/eawx/appdownload/app.html";
                break;
            case 2:
                Constants.HOST_HTTP = "http://api.shop-b.example";
                Constants.HOST_HTTPS = "https://api.shop-b.example";
                Constants.HOST_UPLOAD = "http://up.shop-b.example/upload/file/multiUpload";
                Constants.HOST_WAP = "https://h5.shop-b.example";
                // This case derives the download page from the WAP host just assigned, so that
                // assignment must stay first.
                Constants.HOST_DOWNLOAD = Constants.HOST_WAP + "/appdownload/app4seller.html";
                break;
            case 3:
                Constants.HOST_HTTP = "http://api4pre.shop-b.example";
                Constants.HOST_HTTPS = "https://api4pre.shop-b.example/";
                Constants.HOST_UPLOAD = "https://up.shop-b.example/upload/file/multiUpload";
                Constants.HOST_WAP = "http://h5pre.shop-b.example";
                Constants.HOST_DOWNLOAD = "http://wap4beta.shop-c.example/appdownload/app4seller.html";
                break;
            case 4:
                Constants.HOST_HTTP = "http://sapi4beta.shop-b.example";
                Constants.HOST_HTTPS = "https://sapi4beta.shop-b.example";
                Constants.HOST_UPLOAD = "http://172.30.3.119:80/upload/file/multiUpload";
                Constants.HOST_WAP = "http://wap4beta.shop-b.example";
                Constants.HOST_DOWNLOAD = "http://m.shop-b.example/appdownload/app4buyer.html";
                break;
            case 5:
                Constants.HOST_HTTP = "http://172.30.7.252:8025";
                Constants.HOST_HTTPS = "http://172.30.7.252:8025";
                Constants.HOST_UPLOAD = "http://203.0.113.52:8007/upload/file/multiUpload";
                Constants.HOST_WAP = "http://test.wx.h5.it.vendor-a.example/#/login";
                Constants.HOST_DOWNLOAD = "http://m4test.shop-b.example/appdownload/app.html";
                break;

        }

        // Each put overwrites, so constructing a new UrlBuilder undoes host changes that
        // ConfigPropertiesModel applied through update().
        hostMap.put(ApiConstants.HOST_HTTP_KEY, Constants.HOST_HTTP);
        hostMap.put(ApiConstants.HOST_HTTPS_KEY, Constants.HOST_HTTPS);
        hostMap.put(ApiConstants.HOST_UPLOAD_KEY, Constants.HOST_UPLOAD);
        hostMap.put(ApiConstants.HOST_WAP_KEY, Constants.HOST_WAP);
        hostMap.put(ApiConstants.HOST_DOWNLOAD_KEY, Constants.HOST_DOWNLOAD);


    }

    /**
     * 更新指定Key的HOST，空值忽略
     *
     * @param hostKey
     * @param value
     */
    public static void update(String hostKey, String value) {
        // A null or empty key or value is ignored and the existing entry stays; a non-empty value
        // replaces the entry until the next initUrl run overwrites it.
        if (!TextUtils.isEmpty(hostKey) && !TextUtils.isEmpty(value)) {
            hostMap.put(hostKey, value);
        }
    }

    public static String getHttpUrl() {
        return hostMap != null ? hostMap.get(ApiConstants.HOST_HTTP_KEY) : "";
    }

    public static String getWapUrl() {
        return hostMap != null ? hostMap.get(ApiConstants.HOST_WAP_KEY) : "";
    }

    @Override
    public String getTargetHost(String hostKey) {
        // Returns null for a key that has no entry.
        return hostMap != null ? hostMap.get(hostKey) : "";
    }

    @Override
    public String getTargetHost(String hostKey, int type) {
        return hostMap != null ? hostMap.get(hostKey) : "";
    }

}

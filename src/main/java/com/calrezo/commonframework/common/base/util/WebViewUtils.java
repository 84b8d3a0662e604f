package com.calrezo.commonframework.common.base.util;

import android.net.Uri;
import android.text.TextUtils;

import com.cyvirel.baseframework.common.ApiConstants;
import com.cyvirel.baseframework.common.utils.network.NetWorkApiUntil;
import com.cyvirel.baseframework.network.api.interfaces.builder.IUrlBuilder;
import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;
import com.calrezo.commonframework.net.HeaderInterceptor;

import java.net.URL;
import java.util.Set;

public enum WebViewUtils {
    INSTANCES;

    public static final String ENV = "env";
    public static final String TOKEN = "token";
    private String prefix_1 = "http://";
    private String prefix_2 = "https://";

    public String webUrl(String url) {
        String target = url;

        // relative paths are resolved against the WAP host
        if (!url.contains(prefix_1) && !url.contains(prefix_2)) {
            IUrlBuilder iUrlBuilder = NetWorkApiUntil.instance.getNetWorkApi().getNetWorkApiBuilder().getUrlBuilder();
            String uploadHost = iUrlBuilder.getTargetHost(ApiConstants.HOST_WAP_KEY);
            target = uploadHost + url;
        }

        return target;
    }


    public String addTokenUrl(String target) {
        try {
            String token = LocalInfoControlCenter.INSTANCES.getToken();
            if (TextUtils.isEmpty(target)) {
                target = "";
            } else {
                Uri uri = Uri.parse(target);
                String paramtoken = uri.getQueryParameter(TOKEN);
                if (TextUtils.isEmpty(paramtoken)) {
                    Set<String> paramsSet = uri.getQueryParameterNames();
                    String s = "";
                    if (paramsSet.size() == 0) {
                        s = "?";
                    } else {
                        s = "&";
                    }
                    StringBuilder sb = new StringBuilder(target).append(
                            s + TOKEN + "=" + token
                    );
                    target = sb.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            target = "";
        }
        return target;
    }

    public String addEnvUrl(String target) {
        try {
            if (TextUtils.isEmpty(target)) {
                target = "";
            } else {
                // '#' is stripped only to let URL parse the query; the original target is extended
                String temporaryTarget = target.replaceAll("#", "");
                URL url = new URL(temporaryTarget);
                String query = url.getQuery();
                if (TextUtils.isEmpty(query) || !query.contains(ENV + "=")) {
                    String s = "";
                    if (TextUtils.isEmpty(url.getQuery())) {
                        s = "?";
                    } else {
                        s = "&";
                    }
                    StringBuilder sb = new StringBuilder(target).append(
                            s + ENV + "=" + builder()
                    );
                    target = sb.toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            target = "";
        }
        return target;
    }

    public String builder() {
        String envBuilder = "";
        switch (HeaderInterceptor.env) {
            case 0:
                envBuilder = "idc";
                break;
            case 1:
                envBuilder = "dev";
                break;
            case 2:
                envBuilder = "test";
                break;
            case 3:
                envBuilder = "pre";
                break;
            default:
                envBuilder = "test";
                break;
        }
        return envBuilder;
    }


}

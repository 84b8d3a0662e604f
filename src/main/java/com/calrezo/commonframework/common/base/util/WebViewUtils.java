/*
 * Builds URLs for web pages. webUrl puts the WAP host, read from the network API's URL builder, in
 * front of a path that has no http or https prefix. addTokenUrl and addEnvUrl each append one
 * query parameter, token or env, unless the URL already carries it. Both appenders turn empty
 * input into an empty string, and on any exception they return an empty string rather than the
 * input. The env value comes from builder(), which maps the shared HeaderInterceptor.env code to a
 * name.
 */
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
    /**
     * Enum with a single constant that serves as the one shared instance; it holds no mutable
     * state.
     */
    INSTANCES;

    public static final String ENV = "env";
    public static final String TOKEN = "token";
    private String httpPrefix = "http://";
    private String httpsPrefix = "https://";

    public String webUrl(String url) {
        String target = url;

        // relative paths are resolved against the WAP host
        if (!url.contains(httpPrefix) && !url.contains(httpsPrefix)) {
            // The prefix test matches anywhere in url, so any string containing either prefix is
            // returned unchanged; a path such as /a becomes the WAP host followed by /a, with no
            // separator added.
            IUrlBuilder iUrlBuilder = NetWorkApiUntil.instance.getNetWorkApi().getNetWorkApiBuilder().getUrlBuilder();
            String wapHost = iUrlBuilder.getTargetHost(ApiConstants.HOST_WAP_KEY);
            target = wapHost + url;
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
                String paramToken = uri.getQueryParameter(TOKEN);
                // Only an absent or empty token parameter triggers the append, so a URL that
                // already has a non-empty token keeps it. With no parameters '?' is used,
                // otherwise '&': a target with query x=1 ends in &token= followed by the stored
                // token.
                if (TextUtils.isEmpty(paramToken)) {
                    Set<String> paramsSet = uri.getQueryParameterNames();
                    String separator = "";
                    if (paramsSet.size() == 0) {
                        separator = "?";
                    } else {
                        separator = "&";
                    }
                    StringBuilder sb = new StringBuilder(target).append(
                            separator + TOKEN + "=" + token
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
                // The check is a substring test on the raw query, so any query text containing
                // env= leaves the target unchanged.
                if (TextUtils.isEmpty(query) || !query.contains(ENV + "=")) {
                    String separator = "";
                    if (TextUtils.isEmpty(url.getQuery())) {
                        separator = "?";
                    } else {
                        separator = "&";
                    }
                    StringBuilder sb = new StringBuilder(target).append(
                            separator + ENV + "=" + builder()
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
        String envName = "";
        switch (HeaderInterceptor.env) {
            case 0:
                envName = "idc";
                break;
            case 1:
                envName = "dev";
                break;
            case 2:
                envName = "test";
                break;
            case 3:
                envName = "pre";
                break;
            // Any code other than 0 to 3 yields test, the same name as code 2.
            default:
                envName = "test";
                break;
        }
        return envName;
    }


}

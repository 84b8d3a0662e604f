/*
 * OkHttp interceptor that rebuilds every request that has a body with a fixed header set:
 * platform, app version, login token and the current environment. It adds JSON Accept and
 * Content-Type headers when it was built for application/json, and requests without a body pass
 * through untouched. The token comes from LocalInfoControlCenter with a fallback to shared
 * preferences, and env is a static that LoginHandler changes at runtime.
 */
package com.calrezo.commonframework.net;

import android.content.Context;
import android.text.TextUtils;

import com.cyvirel.baseframework.common.Platform;
import com.cyvirel.baseframework.common.encryption.IEncryptParams;
import com.cyvirel.baseframework.common.utils.AppInstanceUtils;
import com.cyvirel.baseframework.common.utils.SharePreferenceUtils;
import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;
import com.calrezo.commonframework.common.http.EncryptParamsImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;

public class HeaderInterceptor implements Interceptor {
    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    public static final String UAAPPNAME = "EAYWD_SELLER_ANDROID_";
    /**
     * Shared by all instances and read fresh on each request, so a change applies to the next
     * request sent.
     */
    public static int env = 0;

    private String contentType;

    private Context context;

    private IEncryptParams iEncryptParams;

    /**
     * 拦截器  处理http请求 设置请求头
     * @param contentType
     */
    public HeaderInterceptor(String contentType) {
        this.contentType = contentType;
        context = AppInstanceUtils.INSTANCE;
    }


    @Override
    public okhttp3.Response intercept(@ParametersAreNonnullByDefault Chain chain) throws IOException {
        Request originalRequest = chain.request();
        RequestBody originalBody = originalRequest.body();
        //入参列表
        Map<String,String> params = new HashMap<>();
        // Requests without a body, such as GETs, get none of the custom headers.
        if(originalBody==null){
            return chain.proceed(originalRequest); //无请求体的方法  直接访问下一层
        }else{
            if(originalBody instanceof FormBody){
                FormBody formBody = (FormBody) originalBody;
                for(int i=0;i<formBody.size();i++){
                    params.put(formBody.encodedName(i),formBody.encodedValue(i));
                }
            }

            // Request.Builder.headers replaces the whole header set, so any header the caller put
            // on the original request is dropped.
            Request newRequest = originalRequest.newBuilder()
            .headers(Headers.of(getHeaders(params))) //替换为自定义头部
            .build();
            return chain.proceed(newRequest);
        }
    }


    /**
     * 获取Header头参数列表
     *
     * @param paramsMap
     * @return
     */
    private Map<String, String> getHeaders(Map<String, String> paramsMap) {
        Map<String, String> headers = getDefaultHeaders();
        // Only the exact string application/json adds these headers; an interceptor built with
        // CONTENT_TYPE_FORM gets the default headers alone.
        if(!TextUtils.isEmpty(contentType) && contentType.equals("application/json")){
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json; charset=UTF-8");
        }
        if(iEncryptParams == null){
            iEncryptParams = new EncryptParamsImpl();
        }
        return headers;
    }

    /**
     * 获取默认的请求头参数列表
     */
    private Map<String, String> getDefaultHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("platform", "ANDROID");
        headers.put("version", Platform.getVersionName(context));
        String token = LocalInfoControlCenter.INSTANCES.getToken();
        // An empty memory token triggers a preferences read, and the result is cached in memory so
        // later requests skip that read.
        if (TextUtils.isEmpty(token)) {
            token = SharePreferenceUtils.getString(context, "token");
            LocalInfoControlCenter.INSTANCES.setToken(token);
        }
        headers.put("Token", token);
        // Sent as a decimal string, so env 2 becomes "2".
        headers.put("env", env + "");
        return headers;
    }
}

/*
 * Assembles the API service in getHttpApiService: a fresh OkHttp builder goes through the
 * subclass's setCache, then setInterceptor, then into Retrofit with the subclass's base URL, the
 * RxJava2 call adapter and the private converter factory. That converter reads each response body
 * as text and hands it to parse, which sends plain types straight to fastjson and fills envelope
 * types field by field. The built service is kept in apiService, which is read and written only
 * inside the synchronized getter. The subclass hooks are called on every rebuild.
 */
package com.ea.net.creator;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ea.net.interceptor.DownloadProgressInterceptor;
import com.ea.net.interceptor.UpLoadProgressInterceptor;
import com.ea.net.response.BaseResponse;
import com.ea.net.response.IResponse;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * Builds the API service T: Retrofit on an OkHttp client with the subclass's cache and interceptors,
 * its base URL, the RxJava2 call adapter and a converter for the envelope
 * {"code": 0, "msg": "...", "content": ...}.
 */
public abstract class AbstractRetrofitCreator<T> {

    /**
     * Reused only while isCacheApiService() returns true; otherwise it is overwritten on each
     * getHttpApiService call.
     */
    private T apiService;

    public abstract boolean isCacheApiService();

    public abstract void setCache(OkHttpClient.Builder httpClient);

    /**
     * Receives the current isCacheApiService() value, so a subclass can give a different base URL
     * for the cached and uncached cases.
     */
    public abstract String getBaseUrl(boolean isCache);

    /**
     * The envelope class used where an API method declares the IResponse interface itself.
     */
    public abstract Class<? extends IResponse> getResponseCls();

    public abstract Class<T> getApiInterface();

    /**
     * Adds a network interceptor for each listener that is non-null; getHttpApiService passes both
     * as null, so this adds none unless a subclass overrides it.
     */
    public void setInterceptor(UpLoadProgressInterceptor.UploadListener uploadListener,
                               DownloadProgressInterceptor.DownloadProgressListener downloadProgressListener,
                               OkHttpClient.Builder httpClient) {
        if (uploadListener != null) {
            httpClient.addNetworkInterceptor(new UpLoadProgressInterceptor(uploadListener));
        }
        if (downloadProgressListener != null) {
            httpClient.addNetworkInterceptor(new DownloadProgressInterceptor(downloadProgressListener));
        }
    }

    /**
     * When isCacheApiService() is false the service is built anew on each call, so a host changed
     * with UrlBuilder.update is used at once.
     */
    public synchronized T getHttpApiService() {
        // The first call always builds, since apiService starts null; later calls rebuild only
        // when caching is off.
        if (apiService == null || !isCacheApiService()) {
            OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
            setCache(httpClient);
            setInterceptor(null, null, httpClient);
            apiService = new Retrofit.Builder()
                    .baseUrl(getBaseUrl(isCacheApiService()))
                    .client(httpClient.build())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .addConverterFactory(new EnvelopeConverterFactory())
                    .build()
                    .create(getApiInterface());
        }
        return apiService;
    }

    /**
     * Never returns null for a type, so Retrofit uses this converter for every response type of
     * the service.
     */
    private class EnvelopeConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(final Type type, Annotation[] annotations, Retrofit retrofit) {
            return new Converter<ResponseBody, Object>() {
                @Override
                public Object convert(ResponseBody body) throws IOException {
                    // The whole body is read into memory as a string before any parsing starts.
                    return parse(body.string(), type);
                }
            };
        }
    }

    @SuppressWarnings("unchecked")
    private Object parse(String text, Type type) throws IOException {
        // Reduces a generic type to its class, e.g. BaseResponse<User> gives BaseResponse, so the
        // envelope check below works on the class.
        Class<?> raw = (Class<?>) (type instanceof ParameterizedType ? ((ParameterizedType) type).getRawType() : type);
        if (!IResponse.class.isAssignableFrom(raw)) {
            // Non-envelope types are parsed by fastjson with the full generic type, so nested type
            // arguments are kept.
            return JSON.parseObject(text, type);
        }
        if (raw.isInterface()) {
            // An API method that declares IResponse itself gets the subclass's class. The class
            // must be a BaseResponse with a no-argument constructor, or the cast or newInstance
            // below fails and ends as an IOException.
            raw = getResponseCls();
        }
        JSONObject json = JSON.parseObject(text);
        // The first type argument is the content type, e.g. IResponse<List<User>> gives
        // List<User>; a raw IResponse gives Object.
        Type contentType = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
        try {
            BaseResponse<Object> response = (BaseResponse<Object>) raw.newInstance();
            // A missing code becomes -1, which isSuccess treats as failure; only an explicit 0
            // succeeds.
            response.setCode(json.containsKey("code") ? json.getIntValue("code") : -1);
            response.setMsg(json.getString("msg"));
            // A missing or null content leaves content unset, so getContent returns null.
            if (json.get("content") != null) {
                // org.json content is built from the content's own text
                response.setContent(contentType == org.json.JSONObject.class
                        ? new org.json.JSONObject(json.getString("content"))
                        : json.getObject("content", contentType));
            }
            return response;
        } catch (Exception e) {
            // Failures from instantiating the envelope or converting its content become an
            // IOException that carries the full body text.
            throw new IOException("bad response: " + text, e);
        }
    }
}

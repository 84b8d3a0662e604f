/*
 * Fills in the AbstractRetrofitCreator hooks that build the WebCloudApiInterface client: base URL,
 * response wrapper class, interface type and interceptors. A single instance is created eagerly
 * when the class loads and returned by getInstance. Caching is turned off and no cache is
 * configured, and every request carries a form-encoded header interceptor on top of those the base
 * class adds.
 */
package com.calrezo.commonframework.common.updateManager.cloudUpdate;

import com.ea.net.creator.AbstractRetrofitCreator;
import com.ea.net.interceptor.DownloadProgressInterceptor;
import com.ea.net.interceptor.UpLoadProgressInterceptor;
import com.ea.net.response.IResponse;
import com.cyvirel.offline.weboffline.net.WebResponse;
import com.calrezo.commonframework.common.http.UrlBuilder;
import com.calrezo.commonframework.net.HeaderInterceptor;

import okhttp3.OkHttpClient;

public class WebCloudRetrofitSingleton extends AbstractRetrofitCreator<WebCloudApiInterface> {

    private static final WebCloudRetrofitSingleton ourInstance = new WebCloudRetrofitSingleton();

    public static WebCloudRetrofitSingleton getInstance() {
        return ourInstance;
    }

    /**
     * Returning false tells the base creator not to keep a cached API service.
     */
    @Override
    public boolean isCacheApiService() {
        return false;
    }

    @Override
    public void setCache(OkHttpClient.Builder httpClient) {

    }

    @Override
    public String getBaseUrl(boolean isCache) {
        // Read from UrlBuilder each time this is called, and the isCache flag is ignored.
        return UrlBuilder.getHttpUrl();
    }

    @Override
    public Class<? extends IResponse> getResponseCls() {
        // WebResponse is the wrapper type, matching the WebResponse generic used by doUpdate.
        return WebResponse.class;
    }

    @Override
    public Class<WebCloudApiInterface> getApiInterface() {
        return WebCloudApiInterface.class;
    }

    @Override
    public void setInterceptor(UpLoadProgressInterceptor.UploadListener uploadListener, DownloadProgressInterceptor.DownloadProgressListener downloadProgressListener, OkHttpClient.Builder httpClient) {
        // The super call keeps the base upload and download progress interceptors, and the header
        // interceptor is added after them.
        super.setInterceptor(uploadListener, downloadProgressListener, httpClient);
        httpClient.addInterceptor(new HeaderInterceptor("application/x-www-form-urlencoded"));
    }
}

/*
 * Retrofit declarations for the cloud service. Three form-encoded POSTs go to fixed paths on the
 * base URL, and one GET takes its whole address per call. Each returns a Flowable, so no request
 * is sent until it is subscribed.
 */
package com.calrezo.commonframework.common.updateManager.cloudUpdate;

import com.cyvirel.offline.weboffline.net.WebResponse;
import com.calrezo.commonframework.common.http.model.ConfigPropertiesEntity;
import com.calrezo.commonframework.net.Response;

import io.reactivex.Flowable;

import java.util.Map;

import org.json.JSONObject;

import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface WebCloudApiInterface {

    @FormUrlEncoded
    @POST("/userClient/bind")
    Flowable<WebCloudResponse<String>> bindClientId(@Field("clientId") String clientId);

    @FormUrlEncoded
    @POST("/userClient/unbind")
    Flowable<WebCloudResponse<String>> unBindClientId(@Field("clientId") String clientId);

    /**
     * Each map entry becomes one form field. CloudUpdateManager supplies appid and curver.
     */
    @FormUrlEncoded
    @POST("/versionUpgrade/check")
    Flowable<WebResponse<JSONObject>> doUpdate(@FieldMap Map<String, String> params);

    /**
     * 获取配置信息
     */
    @GET
    Flowable<Response<ConfigPropertiesEntity>> getConfigProperties(@Url String url);


}

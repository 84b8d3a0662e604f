/*
 * Fetches the remote configuration for the current HeaderInterceptor.env code. Each entity the
 * returned Flowable emits is pushed into UrlBuilder's host map and EAVpnManager's static fields.
 * The updates happen in doOnNext, so they run only when a caller subscribes and an entity reaches
 * that stage.
 */
package com.calrezo.commonframework.common.http.model;

import com.ea.net.transformer.SuccessDefaultTransformer;
import com.cyvirel.baseframework.common.ApiConstants;
import com.calrezo.commonframework.common.http.UrlBuilder;
import com.calrezo.commonframework.common.updateManager.cloudUpdate.WebCloudRetrofitSingleton;
import com.calrezo.commonframework.net.HeaderInterceptor;
import com.calrezo.commonframework.vpn.EAVpnManager;

import io.reactivex.Flowable;
import io.reactivex.functions.Consumer;

public class ConfigPropertiesModel {

    public static boolean INIT_SUCCESS = true;

    /**
     * 拉取配置，并更新HOST与VPN参数
     */
    public static Flowable<ConfigPropertiesEntity> doRequest() {
        String url = "http://weixin.vendor-a.example/uc.do" + "?envmode=" + HeaderInterceptor.env;
        return WebCloudRetrofitSingleton.getInstance().getHttpApiService()
                .getConfigProperties(url)
                .compose(new SuccessDefaultTransformer<ConfigPropertiesEntity>())
                .doOnNext(new Consumer<ConfigPropertiesEntity>() {
                    @Override
                    public void accept(ConfigPropertiesEntity entity) throws Exception {
                        // update() skips empty values, so an entity with a blank host or login
                        // page URL keeps the previous HTTP or WAP host.
                        UrlBuilder.update(ApiConstants.HOST_HTTP_KEY, entity.getHost());
                        UrlBuilder.update(ApiConstants.HOST_WAP_KEY, entity.getLoginPageUrl());
                        EAVpnManager.NET_IP = entity.getNetip();
                        try {
                            // A port or timeout that is empty or not an integer throws
                            // NumberFormatException, which is swallowed so the previous value
                            // stays; the VPN host and port below are assigned as given, even when
                            // empty.
                            EAVpnManager.NET_PORT = Integer.parseInt(entity.getNetport());
                        } catch (NumberFormatException e) {
                        }
                        try {
                            EAVpnManager.TIME_OUT = Integer.parseInt(entity.getTimeout());
                        } catch (NumberFormatException e) {
                        }
                        EAVpnManager.VPN_PORT = entity.getVpnport();
                        EAVpnManager.VPN_IP = entity.getVpnhost();
                    }
                });
    }
}

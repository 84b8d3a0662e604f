package com.cyvirel.mobileoa.web.webcloud;

import android.app.Application;

import com.calrezo.commonframework.common.base.YSConfig;
import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;
import com.calrezo.commonframework.common.http.UrlBuilder;
import com.calrezo.commonframework.common.http.model.ConfigPropertiesEntity;
import com.calrezo.commonframework.common.http.model.ConfigPropertiesModel;
import com.cyvirel.baseframework.common.utils.ActivityManager;
import com.cyvirel.baseframework.common.utils.AppInstanceUtils;
import com.cyvirel.baseframework.common.utils.network.NetWorkApiUntil;
import com.cyvirel.mobileoa.web.webcloud.utils.AppUtil;
import com.ea.net.response.EADefaultSubscriber;

/**
 * The app's start: context holders, hosts and default headers, activity tracking, the app number
 * and the first config fetch.
 */
public class WebCloudApplication extends Application {
    /**
     * Manifest meta-data: the app's number in the cloud update check.
     */
    public static final String META_APP_NO = "APP_NO";

    @Override
    public void onCreate() {
        super.onCreate();
        AppInstanceUtils.INSTANCE = this;
        LocalInfoControlCenter.INSTANCES.setContext(this);
        NetWorkApiUntil.NetWorkApiBuilder apiBuilder = NetWorkApiUntil.instance.getNetWorkApi().getNetWorkApiBuilder();
        apiBuilder.setUrlBuilder(new UrlBuilder());
        apiBuilder.getHeaderBuilder().getDefaultHeaders().put("appname", getString(R.string.app_name));
        registerActivityLifecycleCallbacks(ActivityManager.INSTANCE);
        YSConfig.install().setAppNo(AppUtil.getMetaValue(this, META_APP_NO));
        ConfigPropertiesModel.doRequest().subscribe(new EADefaultSubscriber<ConfigPropertiesEntity>() {
            @Override
            public void onNext(ConfigPropertiesEntity entity) {
                ConfigPropertiesModel.INIT_SUCCESS = true;
            }

            @Override
            public void onError(int code, String msg) {
                ConfigPropertiesModel.INIT_SUCCESS = false;
            }
        });
    }
}

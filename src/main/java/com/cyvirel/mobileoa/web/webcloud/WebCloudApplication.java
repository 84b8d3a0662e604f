package com.cyvirel.mobileoa.web.webcloud;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.calrezo.commonframework.common.base.WebActivityWithNoBar;
import com.calrezo.commonframework.common.base.YSConfig;
import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;
import com.calrezo.commonframework.common.externalimplementation.CommonImplControlCenter;
import com.calrezo.commonframework.common.externalimplementation.interfaces.IPushMsgForwardBuilder;
import com.calrezo.commonframework.common.http.UrlBuilder;
import com.calrezo.commonframework.push.model.TargetCondition;
import com.calrezo.commonframework.push.untils.PushUtils;
import com.cyvirel.baseframework.common.utils.ActivityManager;
import com.cyvirel.baseframework.common.utils.AppInstanceUtils;
import com.cyvirel.baseframework.common.utils.network.NetWorkApiUntil;
import com.cyvirel.mobileoa.web.webcloud.router.SoldOutMsgPushUtils;
import com.cyvirel.mobileoa.web.webcloud.utils.AppUtil;

/**
 * The app's start: context holders, hosts and default headers, activity tracking, the push start and
 * the app's push forwarding and the app number. The first config fetch is the launcher's, StartActivity.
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
        PushUtils.getIntance().registerPush(this);
        CommonImplControlCenter.INSTANCE.getPushMsgForwardBuilderMap().put(SoldOutMsgPushUtils.MSG_CODE, new IPushMsgForwardBuilder() {
            // a foreground push with the app's message code opens its target page
            @Override
            public void forward(Context context, TargetCondition targetCondition) {
                if (SoldOutMsgPushUtils.MSG_CODE.equals(targetCondition.getCode())) {
                    context.startActivity(new Intent(context, WebActivityWithNoBar.class)
                            .putExtra(WebActivityWithNoBar.URL, SoldOutMsgPushUtils.getHostUrl(targetCondition.getUrl())));
                }
            }
        });
        YSConfig.install().setAppNo(AppUtil.getMetaValue(this, META_APP_NO));
    }
}

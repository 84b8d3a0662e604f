/*
 * Asks the update server whether a newer build exists and reports the outcome. checkUpdate sends
 * the app number and the installed version code as form fields, then parses the reply content into
 * an EsunnyUpgradeEntity. The broadcast is sent with a permission string, so only receivers
 * holding that permission get it. The callback is a single static field, so setUpdateCallBack must
 * run before checkUpdate for failures to be reported, and the last caller to set it wins.
 */
package com.calrezo.commonframework.common.updateManager.cloudUpdate;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calrezo.commonframework.common.base.YSConfig;
import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;
import com.cyvirel.baseframework.common.utils.JsonUtils;
import com.cyvirel.offline.weboffline.net.WebResponse;
import com.ea.net.response.EADefaultSubscriber;
import com.ea.net.transformer.SchedulerTransformer;

import org.json.JSONObject;

import java.util.HashMap;

public class CloudUpdateManager {

    /**
     * Static, so it is shared by every instance and by the static checkUpdate. It stays null until
     * setUpdateCallBack runs, and failures are dropped silently while it is null.
     */
    private static IUpdateCallBack updateCallBack = null;

    public interface IUpdateCallBack {
        void updateInfo(String msg);
    }

    public static void checkUpdate() {
        String appno = YSConfig.install().getAppNo();
        HashMap<String,String> params = new HashMap<>();
        params.put("appid",appno);
        // The int version code is sent as decimal text. For example, versionCode 57 is sent as
        // "57", and a failed lookup sends "0".
        params.put("curver", String.valueOf(getVersionCode()));
        // a new version is broadcast to BaseUpdateActivity; none, or a failure, goes to the callback
        WebCloudRetrofitSingleton.getInstance().getHttpApiService().doUpdate(params)
                .compose(new SchedulerTransformer<WebResponse<JSONObject>>())
                .subscribe(new EADefaultSubscriber<WebResponse<JSONObject>>() {
                    @Override
                    public void onNext(WebResponse<JSONObject> response) {
                        // A null content field gives a null entity, which then takes the else
                        // branch below.
                        EsunnyUpgradeEntity entity = response.getContent() == null ? null
                                : JsonUtils.parseJson(response.getContent().toString(), EsunnyUpgradeEntity.class);
                        // A url that is present but empty counts as no update, the same as a
                        // missing url.
                        if (entity != null && entity.url != null && !entity.url.isEmpty()) {
                            Intent intent = new Intent("action_update_version");
                            intent.putExtra("extra_update_version", entity);
                            LocalInfoControlCenter.INSTANCES.getContext().sendBroadcast(intent,
                                    "com.cyvirel.mobileoa.web.webcloud.permission.UPDATE_VERSION");
                        } else {
                            // The server's own code and message go through the same path as a
                            // network failure, so the callback sees the server's text.
                            onError(response.getCode(), response.getMsg());
                        }
                    }

                    @Override
                    public void onError(int code, String msg) {
                        if (updateCallBack != null) {
                            updateCallBack.updateInfo(msg);
                        }
                    }
                });
    }

    /**
     * An instance method that writes the static field, so it affects every checkUpdate call in the
     * process. It returns this so calls can be chained.
     */
    public CloudUpdateManager setUpdateCallBack(IUpdateCallBack updateCallBack) {
        CloudUpdateManager.updateCallBack = updateCallBack;
        return this;
    }



    /**
     * Returns the installed versionCode, or 0 if the context or the package lookup throws
     * anything.
     */
    public static int getVersionCode() {
        int code = 0;
        try {
            PackageManager manager = LocalInfoControlCenter.INSTANCES.getContext().getPackageManager();

            PackageInfo info = manager.getPackageInfo(LocalInfoControlCenter.INSTANCES.getContext()
                    .getPackageName(), 0);

            code = info.versionCode;

        } catch (Exception e) {
        }
        return code;
    }

}

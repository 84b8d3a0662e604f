package com.calrezo.commonframework.common.updateManager.cloudUpdate;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.calrezo.commonframework.common.base.YSConfig;
import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;

import java.util.HashMap;

/**
 * Update helper. The callback set through any instance is stored in a static field and shared by
 * all instances.
 */
public class CloudUpdateManager {

    private static IUpdateCallBack updateCallBack = null;

    public interface IUpdateCallBack {
        void updateInfo(String msg);
    }

    public static void checkUpdate() {
        String appno = YSConfig.install().getAppNo();
        HashMap<String,String> params = new HashMap<>();
        params.put("appid",appno);
    }

    /**
     * Returns this so calls can be chained, but the callback it stores is static.
     */
    public CloudUpdateManager setUpdateCallBack(IUpdateCallBack updateCallBack) {
        CloudUpdateManager.updateCallBack = updateCallBack;
        return this;
    }



    /**
     * Returns 0 when the package info cannot be read, so 0 also means the code is unknown.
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

/*
 * Holds two static helpers and three public string constants that have no logic here. One helper
 * checks, through ActivityManager, whether the app's main process is in the foreground. The other
 * prefixes a path with the WAP host read from the shared network URL builder.
 */
package com.cyvirel.mobileoa.web.webcloud.router;

import android.app.ActivityManager;
import android.content.Context;

import com.cyvirel.baseframework.common.ApiConstants;
import com.cyvirel.baseframework.common.utils.network.NetWorkApiUntil;
import com.cyvirel.baseframework.network.api.interfaces.builder.IUrlBuilder;

import java.util.Iterator;
import java.util.List;

public class SoldOutMsgPushUtils {

    public static final String MSG_CODE = "31301";
    public static final String JUMP_MAIN_TAB = "jump_main_tab";
    public static final String MAIN_CODE = "30108";

    // 程序进程是否在前台
    public static boolean isApplicationInForeground(final Context context) {
        ActivityManager am = (ActivityManager) context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = context.getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        // getRunningAppProcesses can return null; the method then falls through and returns false.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo appProcessInfo : processes) {
                // Only the process whose name equals the package name counts, so a secondary
                // process with a suffixed name never makes this true.
                if (appProcessInfo.processName.equals(packageName) && appProcessInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getHostUrl(String url) {
        //获取公共请求
        IUrlBuilder urlBuilder = NetWorkApiUntil.instance.getNetWorkApi().getNetWorkApiBuilder().getUrlBuilder();
        String targetHost = urlBuilder.getTargetHost(ApiConstants.HOST_WAP_KEY);
        // The host and path are joined with no separator, so url must bring any slash the host
        // lacks.
        return targetHost + url;
    }
}

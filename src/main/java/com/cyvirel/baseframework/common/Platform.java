/*
 * Both getters read the package info of the running app through one helper and fall back to a
 * default when it cannot be read.
 */
package com.cyvirel.baseframework.common;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * The installed package's version; 0 and "" when it cannot be read.
 */
public class Platform {

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        // versionName can itself be null inside a package info that was read, so it is checked on
        // its own.
        return info != null && info.versionName != null ? info.versionName : "";
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            // Flag 0 asks for no extra package data. Any exception, such as the package not being
            // found, becomes null, so each getter returns its fallback.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }
}

package com.cyvirel.baseframework.common.utils;

import android.content.Context;

/**
 * String values in the app's preferences file; a missing key reads as "".
 */
public class SharePreferenceUtils {
    private static final String FILE_NAME = "share_data";

    public static void setValue(Context context, String key, String value) {
        context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getString(Context context, String key) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).getString(key, "");
    }
}

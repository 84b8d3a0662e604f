package com.cyvirel.baseframework.common.utils;

import android.content.Context;

/**
 * The application context, set by the Application at start.
 */
public class AppInstanceUtils {
    public static Context INSTANCE;
}

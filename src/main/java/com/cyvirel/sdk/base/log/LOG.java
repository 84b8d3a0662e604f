package com.cyvirel.sdk.base.log;

import android.util.Log;

/**
 * The libraries' log switch: nothing is logged until debug(true).
 */
public class LOG {
    private static boolean debug = false;

    public static void debug(boolean isDebug) {
        debug = isDebug;
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, msg);
        }
    }
}

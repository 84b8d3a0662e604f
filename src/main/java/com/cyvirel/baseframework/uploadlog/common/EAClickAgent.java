package com.cyvirel.baseframework.uploadlog.common;

import android.content.Context;
import android.util.Log;

import com.cyvirel.baseframework.uploadlog.entities.LogInfo;

/**
 * Records events to the log (tag EAClickAgent); no upload endpoint exists.
 */
public class EAClickAgent {
    public static final String TAG = "EAClickAgent";

    public static void onEvent(Context context, LogInfo logInfo) {
        if (logInfo != null) {
            Log.i(TAG, logInfo.toString());
        }
    }
}

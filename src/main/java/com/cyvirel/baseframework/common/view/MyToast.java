/*
 * Shows a message as a short-duration toast in the given context.
 */
package com.cyvirel.baseframework.common.view;

import android.content.Context;
import android.widget.Toast;

public class MyToast {
    public static void show(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}

// Plain stand-in for the push service's SDK, which can't be had here; written from g.java's calls.
package com.igexin.b.a.c;

import android.util.Log;

/** The SDK's log. */
public class a {
    public static void b(String msg) {
        Log.w("PushSdk", msg);
    }
}

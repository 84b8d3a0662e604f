// Plain stand-in for the push service's SDK, which can't be had here; written from g.java's calls.
package com.igexin.b.a.b.a.a;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.igexin.b.a.b.e;
import com.igexin.sdk.PushManager;

import java.util.Calendar;

/**
 * The SDK's connection to the push service. It reads through its callback g: a received frame is
 * handed on to the app as an {@link PushManager#ACTION_MESSAGE} broadcast, a finished read posts
 * message 3 on o, and a read error drops the connection (b()).
 */
public class d {
    static final String e_3 = "PushConnection";
    final Handler o = new Handler(Looper.getMainLooper());
    private final com.igexin.b.a.b.a.a.a.c reader = new g(this);
    private final Context context;
    private volatile boolean dropped;

    public d(Context context) {
        this.context = context;
    }

    /** A frame reaching this connection: read through g, then the read is reported done. */
    public void read(k frame) {
        reader.a(frame);
        reader.a(new e());
    }

    /** Drops and resets the connection: pending messages are removed and no later frame reaches the app. */
    public void b() {
        dropped = true;
        o.removeCallbacksAndMessages(null);
    }

    static void access$10000(d owner, k frame) {
        if (owner.dropped || owner.silentNow()) {
            return;
        }
        owner.context.sendBroadcast(new Intent(PushManager.ACTION_MESSAGE).setPackage(owner.context.getPackageName())
                .putExtra(PushManager.EXTRA_TASK_ID, frame.taskId)
                .putExtra(PushManager.EXTRA_MESSAGE_ID, frame.messageId)
                .putExtra(PushManager.EXTRA_PAYLOAD, frame.payload));
    }

    private boolean silentNow() {
        SharedPreferences p = context.getSharedPreferences(PushManager.PREFS, Context.MODE_PRIVATE);
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        return (hour - p.getInt("silent_begin", 0) + 24) % 24 < p.getInt("silent_duration", 0);
    }
}

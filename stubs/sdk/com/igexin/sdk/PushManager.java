// Plain stand-in for the push service's SDK, which can't be had here; written from the app's calls.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.igexin.b.a.b.a.a.d;

import java.util.UUID;

/**
 * The SDK's entry point. It keeps its state in the preferences file {@link #PREFS} and talks to the
 * app through broadcasts limited to the app's package:
 * {@link #ACTION_CLIENT_ID} with the extra {@link #EXTRA_CLIENT_ID} (the client id), and
 * {@link #ACTION_MESSAGE} with {@link #EXTRA_TASK_ID}, {@link #EXTRA_MESSAGE_ID} (Strings) and
 * {@link #EXTRA_PAYLOAD} (byte[]) for each pushed message.
 */
public class PushManager {
    /** Sent by turnOnPush: this installation's client id. */
    public static final String ACTION_CLIENT_ID = "com.igexin.sdk.action.CLIENT_ID";
    /** Sent for each message the connection receives. */
    public static final String ACTION_MESSAGE = "com.igexin.sdk.action.MESSAGE";
    public static final String EXTRA_CLIENT_ID = "clientid";
    public static final String EXTRA_TASK_ID = "taskid";
    public static final String EXTRA_MESSAGE_ID = "messageid";
    public static final String EXTRA_PAYLOAD = "payload";
    /** Preferences holding the client id, alias, silent time and acknowledgements ("ack:taskid:messageid"). */
    public static final String PREFS = "push_sdk";

    private static final PushManager INSTANCE = new PushManager();
    private d connection;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Gives this installation a client id (once), opens a new connection and tells the app the id. */
    public synchronized void turnOnPush(Context context) {
        String cid = getClientid(context);
        if (cid == null) {
            cid = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString(EXTRA_CLIENT_ID, cid).apply();
        }
        if (connection != null) {
            connection.b();
        }
        connection = new d(context.getApplicationContext());
        context.sendBroadcast(new Intent(ACTION_CLIENT_ID).setPackage(context.getPackageName())
                .putExtra(EXTRA_CLIENT_ID, cid));
    }

    /** Drops the connection: no message reaches the app until turnOnPush. */
    public synchronized void turnOffPush(Context context) {
        if (connection != null) {
            connection.b();
            connection = null;
        }
    }

    /** The client id turnOnPush gave this installation, or null before the first turnOnPush. */
    public String getClientid(Context context) {
        return prefs(context).getString(EXTRA_CLIENT_ID, null);
    }

    /** Binds the alias to this installation; false while it has no client id. */
    public boolean bindAlias(Context context, String alias) {
        return getClientid(context) != null && prefs(context).edit().putString("alias", alias).commit();
    }

    /** Unbinds the alias if it is the one bound; the stand-in holds one installation, so thisClientOnly changes nothing. */
    public boolean unBindAlias(Context context, String alias, boolean thisClientOnly) {
        SharedPreferences p = prefs(context);
        return getClientid(context) != null && alias != null && alias.equals(p.getString("alias", null))
                && p.edit().remove("alias").commit();
    }

    /** No message reaches the app for duration hours from beginHour each day (duration 0 or less: never). */
    public void setSilentTime(Context context, int beginHour, int duration) {
        prefs(context).edit().putInt("silent_begin", beginHour).putInt("silent_duration", duration).apply();
    }

    /** Records the app's acknowledgement (actionid) of one message. */
    public void sendFeedbackMessage(Context context, String taskid, String messageid, int actionid) {
        prefs(context).edit().putInt("ack:" + taskid + ":" + messageid, actionid).apply();
    }
}

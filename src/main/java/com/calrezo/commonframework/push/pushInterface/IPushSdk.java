/*
 * Covers one push platform behind a single set of calls: registration and its id, topic
 * subscription, alias setting, a daily accept window given as start and end hour and minute,
 * pausing and resuming, and handling an incoming message. Seven of the calls also take a category
 * string, and only setAlias and unsetAlias report success, as a boolean.
 */
package com.calrezo.commonframework.push.pushInterface;

import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.message.GTTransmitMessage;

/**
 * One push platform, behind PushUtils.
 */
public interface IPushSdk {
    String getPushType();

    String getRegistrationId(Context context);

    void registerPush(Context context);

    void unregisterPush(Context context);

    void subscribe(Context context, String[] topices, String category);

    void unsubscribe(Context context, String[] topices, String category);

    boolean setAlias(Context context, String alias, String category);

    boolean unsetAlias(Context context, String alias, String category);

    void setAcceptTime(Context context, int startHour, int startMin, int endHour, int endMin, String category);

    void pausePush(Context context, String category);

    void resumePush(Context context, String category);

    void handleMessage(Context context, Intent intent, GTTransmitMessage gtTransmitMessage);
}

package com.calrezo.commonframework.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calrezo.commonframework.push.untils.PushUtils;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTTransmitMessage;

/**
 * The app's end of the push SDK: stores the client id the SDK hands on and passes each pushed
 * message to the push implementation.
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushManager.ACTION_CLIENT_ID.equals(intent.getAction())) {
            PushUtils.getIntance().setClientId(intent.getStringExtra(PushUtils.CLIENT_ID));
        } else if (PushManager.ACTION_MESSAGE.equals(intent.getAction())) {
            GTTransmitMessage message = new GTTransmitMessage(intent.getStringExtra(PushUtils.TASK_ID),
                    intent.getStringExtra(PushUtils.MESSAGE_ID), intent.getByteArrayExtra(PushUtils.PAY_LOAD));
            PushUtils.getIntance().getPushSdkIntance().handleMessage(context, intent, message);
        }
    }
}

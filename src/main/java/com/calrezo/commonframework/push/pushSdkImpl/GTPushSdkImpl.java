/*
 * Adapts the Getui PushManager singleton to the IPushSdk interface, so turning push on and off,
 * alias binding and quiet hours each map to a single Getui call. handleMessage processes a
 * pass-through message only while a login token exists. It acknowledges the message to Getui and
 * parses the payload. It then posts the message on EventBus when the app is in the foreground and
 * has business content, or otherwise hands off to every RouterService that ServiceLoader finds.
 */
package com.calrezo.commonframework.push.pushSdkImpl;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cyvirel.baseframework.common.utils.JsonUtils;
import com.cyvirel.baseframework.common.utils.SharePreferenceUtils;
import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;
import com.calrezo.commonframework.push.model.PushMessage;
import com.calrezo.commonframework.push.model.PushMessageEvent;
import com.calrezo.commonframework.push.model.TargetCondition;
import com.calrezo.commonframework.push.pushInterface.IPushSdk;
import com.calrezo.commonframework.push.pushInterface.RouterService;
import com.calrezo.commonframework.push.untils.PushUtils;
import com.igexin.sdk.PushManager;
import com.igexin.sdk.message.GTTransmitMessage;

import java.util.List;
import java.util.ServiceLoader;

import org.greenrobot.eventbus.EventBus;

/**
 * 个推sdk
 */
public class GTPushSdkImpl implements IPushSdk {

    /**
     * The first entry of PushUtils.PLATFORMTYPE identifies this implementation.
     */
    public static final String PUSH_TYPE_GT = PushUtils.PLATFORMTYPE[0];


    @Override
    public String getPushType() {
        return PUSH_TYPE_GT;
    }

    @Override
    public String getRegistrationId(Context context) {
        return PushManager.getInstance().getClientid(context);
    }

    @Override
    public void registerPush(Context context) {
        PushManager.getInstance().turnOnPush(context);
    }

    @Override
    public void unregisterPush(Context context) {
        PushManager.getInstance().turnOffPush(context);
    }

    @Override
    public void subscribe(Context context, String[] topices, String category) {

    }

    @Override
    public void unsubscribe(Context context, String[] topices, String category) {
    }

    /**
     * The category argument is ignored by alias binding and unbinding.
     */
    @Override
    public boolean setAlias(Context context, String alias, String category) {
        return PushManager.getInstance().bindAlias(context, alias);
    }

    @Override
    public boolean unsetAlias(Context context, String alias, String category) {
        return PushManager.getInstance().unBindAlias(context, alias, false);
    }

    /**
     * Getui takes a silent start hour and a duration, so the accepted window is inverted:
     * accepting 8 to 22 gives silence from 22 for (8 - 22 + 24) % 24 = 10 hours. Minutes are
     * ignored, and equal hours give a duration of 0.
     */
    @Override
    public void setAcceptTime(Context context, int startHour, int startMin, int endHour, int endMin, String category) {
        // silent from the end of the accepted hours until their start, across midnight where needed
        PushManager.getInstance().setSilentTime(context, endHour, (startHour - endHour + 24) % 24);
    }

    /**
     * Pausing and resuming make the same calls as unregistering and registering.
     */
    @Override
    public void pausePush(Context context, String category) {
        PushManager.getInstance().turnOffPush(context);
    }

    @Override
    public void resumePush(Context context, String category) {
        PushManager.getInstance().turnOnPush(context);

    }

    @Override
    public void handleMessage(Context context, Intent intent, GTTransmitMessage gtTransmitMessage) {
        String token = LocalInfoControlCenter.INSTANCES.getToken();
        // Uses the same token fallback as HeaderInterceptor; with no token anywhere, the message
        // is dropped without feedback.
        if (TextUtils.isEmpty(token)) {
            token = SharePreferenceUtils.getString(context, "token");
            LocalInfoControlCenter.INSTANCES.setToken(token);
        }
        if (!TextUtils.isEmpty(token)) {
            String taskid = gtTransmitMessage.getTaskId();
            String messageid = gtTransmitMessage.getMessageId();
            byte[] payload = gtTransmitMessage.getPayload();
            // Decodes the payload with the platform default charset.
            String data = new String(payload);

            // Feedback is sent before parsing, so it is reported even when the payload is not
            // valid JSON.
            PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, PushUtils.ACTION_ID);

            PushMessage model = JsonUtils.parseJson(data, PushMessage.class);
            if (model != null) {
                TargetCondition businessContentModel = JsonUtils.parseJson(model.getBusinessContentStr(), TargetCondition.class);
                // The else branch covers both an app in the background and missing business
                // content, and routers receive only the context, not the message.
                if (businessContentModel != null && isForeground(context)) {  //在前台
                    model.setBusinessContentModel(businessContentModel);
                    EventBus.getDefault().post(new PushMessageEvent(model));
                } else { //不在前台或无业务数据时
                    // Implementations come from META-INF/services entries, so with none declared
                    // nothing opens.
                    ServiceLoader<RouterService> loader = ServiceLoader.load(RouterService.class);
                    for (RouterService s : loader) {
                        s.jumpToTargetPage(context);
                    }
                }
            }
        }
    }

    /**
     * Returns true only when a running process named after this package reports foreground
     * importance; a null context, service or process list gives false.
     */
    private boolean isForeground(Context context) {
        if (context != null) {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
                if (appProcesses == null) {
                    return false;
                }
                for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                    if (appProcess.processName.equals(context.getPackageName())
                            && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}

/*
 * Wraps one push SDK implementation behind a lazily created shared instance, and adds server-side
 * binding of the push client id. Most methods pass straight through to the GTPushSdkImpl built in
 * the constructor. setClientId stores the id in the static CID, which bindPush and unBindPush
 * later send to the web cloud service. The outcome of a bind or unbind goes to whichever
 * IBindOrUnBindCallBack was registered last, so setClientId has to run before binding or the bind
 * simply reports failure.
 */
package com.calrezo.commonframework.push.untils;

import android.content.Context;
import android.text.TextUtils;

import com.ea.net.response.EADefaultSubscriber;
import com.ea.net.transformer.SuccessDefaultTransformer;
import com.calrezo.commonframework.common.updateManager.cloudUpdate.WebCloudResponse;
import com.calrezo.commonframework.common.updateManager.cloudUpdate.WebCloudRetrofitSingleton;
import com.calrezo.commonframework.push.pushInterface.IBindOrUnBindCallBack;
import com.calrezo.commonframework.push.pushInterface.IPushSdk;
import com.calrezo.commonframework.push.pushSdkImpl.GTPushSdkImpl;
import com.orhanobut.logger.Logger;

import io.reactivex.Flowable;
import io.reactivex.annotations.NonNull;

public class PushUtils {
    public static final int ACTION_ID = 90001;
    public static final String BIND_ACTION = "1";
    public static final String UNBIND_ACTION = "2";
    /**
     * Volatile is needed for the double-checked locking in getIntance, so another thread never
     * reads a reference to a partly constructed instance.
     */
    private static volatile PushUtils intance;
    /**
     * Static, so it is shared by every PushUtils object, including ones made through the public
     * constructor, and it outlives any one instance.
     */
    public static String CID;
    public static final String CLIENT_ID = "clientid";
    public static final String TASK_ID = "taskid";
    public static final String MESSAGE_ID = "messageid";
    public static final String PAY_LOAD = "payload";
    public static final String PUSH_CATEGORY = "YWD_V1";

    public static final String[] PLATFORMTYPE = {"1", "2"};
    private IPushSdk pushSdk;
    public IBindOrUnBindCallBack mIBindOrUnBindCallBack;

    /**
     * The outer check skips the lock once the instance exists, and the inner check stops two
     * threads that both passed the outer check from each creating an instance.
     */
    public static PushUtils getIntance() {
        if (null == intance) {
            synchronized (PushUtils.class) {
                if (null == intance) {
                    intance = new PushUtils();
                }
            }
        }
        return intance;

    }

    /**
     * The constructor is public, so callers can build extra instances, each with its own SDK
     * object but all reading the same static CID.
     */
    public PushUtils() {
        pushSdk = new GTPushSdkImpl();
    }

    public void setClientId(String cid) {
        CID = cid;
        Logger.d("cid = " + CID);
    }

    /**
     * Only one callback is held, so registering replaces the previous one; passing null means bind
     * and unbind results are reported to nobody.
     */
    public void registerIBindOrUnBindCallBack(IBindOrUnBindCallBack iBindOrUnBindCallBack) {
        this.mIBindOrUnBindCallBack = iBindOrUnBindCallBack;
    }

    public IPushSdk getPushSdkIntance() {
        return pushSdk;
    }

    /**
     * 获取推送平台标识
     *
     * @return 推送平台标识
     */
    public String getPushType() {
        return pushSdk.getPushType();
    }


    /**
     * 获取推送id
     *
     * @param context 上下文
     * @return 推送id
     */
    public String getRegistrationId(Context context) {
        return pushSdk.getRegistrationId(context);
    }


    /**
     * 开启推送
     *
     * @param context 上下文对象
     */
    public void registerPush(Context context) {
        pushSdk.registerPush(context);
    }

    /**
     * 停止推送服务
     *
     * @param context 上下文对象
     */
    public void unregisterPush(Context context) {
        pushSdk.unregisterPush(context);
    }


    /**
     * 订阅标签
     *
     * @param context           上下文对象
     * @param subscribeTopices  标签数组
     * @param accountCategoryId 品类标识
     */
    public void subscribe(Context context, String[] subscribeTopices, String accountCategoryId) {
        pushSdk.subscribe(context, subscribeTopices, accountCategoryId);
    }

    /**
     * 取消订阅
     *
     * @param context            上下文对象
     * @param unSubscribeTopices 标签数组
     * @param accountCategoryId  品类标识
     */
    public void unsubscribe(Context context, String[] unSubscribeTopices, String accountCategoryId) {
        pushSdk.unsubscribe(context, unSubscribeTopices, accountCategoryId);
    }

    /**
     * 绑定别名
     *
     * @param context           上下文对象
     * @param alias             别名
     * @param accountCategoryId 品类
     */
    public boolean setAlias(Context context, String alias, String accountCategoryId) {
        return pushSdk.setAlias(context, alias, accountCategoryId);
    }

    /**
     * 取消绑定别名
     *
     * @param context           上下文对象
     * @param alias             别名
     * @param accountCategoryId 品类
     */
    public boolean unsetAlias(Context context, String alias, String accountCategoryId) {
        return pushSdk.unsetAlias(context, alias, accountCategoryId);
    }

    /**
     * 设置接收时段范围
     */
    public void setAcceptTime(Context context, int startHour, int startMin, int endHour, int endMin, String accountCategoryId) {
        pushSdk.setAcceptTime(context, startHour, startMin, endHour, endMin, accountCategoryId);
    }

    /**
     * 暂停接收推送
     *
     * @param context           上下文对象
     * @param accountCategoryId 品类标识
     */
    public void pausePush(Context context, String accountCategoryId) {
        pushSdk.pausePush(context, accountCategoryId);
    }

    /**
     * 恢复接收推送
     *
     * @param context           上下文对象
     * @param accountCategoryId 品类标识
     */
    public void resumePush(Context context, String accountCategoryId) {
        pushSdk.resumePush(context, accountCategoryId);
    }

    /**
     * 绑定推送
     */
    public void bindPush() {
        bindOrUNBind(BIND_ACTION);
    }

    /**
     * 解绑推送
     */
    public void unBindPush() {
        bindOrUNBind(UNBIND_ACTION);
    }

    /**
     * Sends the bind request only for BIND_ACTION, and the unbind request for any other action
     * string.
     */
    public void bindOrUNBind(final String action) {
        // A null or empty CID reports failure at once on the calling thread, without any network
        // request.
        if (TextUtils.isEmpty(CID)) {
            onAction(false, action);
        } else {
            Flowable<WebCloudResponse<String>> request;
            if (TextUtils.equals(BIND_ACTION, action)) {
                request = WebCloudRetrofitSingleton.getInstance().getHttpApiService().bindClientId(CID);

            } else {
                request = WebCloudRetrofitSingleton.getInstance().getHttpApiService().unBindClientId(CID);
            }

            // onNext on the transformed stream counts as success; onError counts as failure, and
            // its code and message are dropped because the callback only takes a boolean.
            request.compose(new SuccessDefaultTransformer<>()).subscribe(new EADefaultSubscriber<String>() {
                @Override
                public void onNext(@NonNull String s) {
                    onAction(true, action);
                }

                @Override
                public void onError(int code, String msg) {
                    onAction(false, action);
                }
            });
        }
    }

    /**
     * A null action throws NullPointerException, because a switch on a String calls hashCode;
     * strings other than the two action constants reach no callback.
     */
    private void onAction(boolean isSuccess, String action) {
        switch (action) {
            case BIND_ACTION:
                if (null != mIBindOrUnBindCallBack) {
                    mIBindOrUnBindCallBack.bindCallBack(isSuccess);
                }
                break;
            case UNBIND_ACTION:
                if (null != mIBindOrUnBindCallBack) {
                    mIBindOrUnBindCallBack.unBindCallBack(isSuccess);
                }
                break;
        }
    }
}

/*
 * Asks the update service whether the installed version code needs upgrading and routes the answer
 * to no update, a forced upgrade or an optional upgrade. The subscriber in checkUpdate clears the
 * checked flag in AutoUpdateManagerUtil. It then either reports through the registered
 * ICallBackForAutoUpdate or hands the parsed UpdateBean to MustAutoUpdateHandler or
 * OptionalAutoUpdateHandler, which show the dialog. The static isShow flag, set and cleared by
 * those handlers, blocks a new request while an upgrade dialog is up. The callback is read only
 * when the response arrives, so it must be registered by then to be notified.
 */
package com.calrezo.commonframework.common.updateManager;

import android.os.Environment;
import android.text.TextUtils;

import com.ea.net.transformer.SchedulerTransformer;
import com.cyvirel.baseframework.common.Platform;
import com.cyvirel.baseframework.common.utils.AppInstanceUtils;
import com.cyvirel.baseframework.common.utils.JsonUtils;
import com.cyvirel.baseframework.common.view.MyToast;
import com.cyvirel.offline.weboffline.net.WebResponse;
import com.calrezo.commonframework.common.updateManager.cloudUpdate.WebCloudRetrofitSingleton;
import com.calrezo.commonframework.net.rx.SellerDefaultSubscriber;

import io.reactivex.annotations.NonNull;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

public class AutoUpdateManager {
    private static final int REQ_UPDATE = 1;
    private static final String REQ_UPDATE_PATH = "/portal/client/upgrade.do";

    private UpdateHandler mHandler;
    private float fileSize;
    /**
     * Static and shared with both handlers: true while an upgrade dialog is showing, cleared on
     * dismiss and on request error.
     */
    public static boolean isShow = false;

    private String sdpath;
    //是否自动检查
    private boolean isAuto;
    private ICallBackForAutoUpdate mICallBackForAutoUpdate;

    private boolean isMust;
    private UpdateAsyncTask updateAsyncTask;

    // 检查更新的标示
    private boolean hasChecked;

    /**
     * isAuto marks an automatic check and only decides whether the up-to-date toast is shown.
     * Registering with the default EventBus is what routes posted strings to onEvent.
     */
    public AutoUpdateManager(boolean isAuto) {
        this.isAuto = isAuto;
        sdpath = Environment.getExternalStorageDirectory() + "/DownLoad/";
        EventBus.getDefault().register(this);
    }


    @Subscribe
    public void onEvent(String event) {
        if (!TextUtils.isEmpty(event)) {
            if (event.equals("cancel")) {
                // Only the exact string cancel acts; the task is cancelled with interruption and
                // the reference dropped, so a second cancel does nothing.
                if (updateAsyncTask != null) {
                    updateAsyncTask.cancel(true);
                    updateAsyncTask = null;
                }
            }
        }
    }


    /**
     * 检查 版本更新
     */
    public void checkUpdate() {
        AutoUpdateManagerUtil.INSTANCES.setCheckedUpdate(true);
        final String curver = String.valueOf(Platform.getVersionCode(AppInstanceUtils.INSTANCE.getApplicationContext()));
        // If a download is already running the user gets a toast and no request is sent; if a
        // dialog is showing, the call sends nothing and shows nothing.
        if (AutoUpdateManagerUtil.INSTANCES.isDoUpdated()) {
            MyToast.show(AppInstanceUtils.INSTANCE.getApplicationContext(), "已经在更新中了");
        } else {
            if (!isShow) {
                Map<String, String> params = new HashMap<String, String>();
                // curver is the integer version code sent as a string.
                params.put("curver", curver);
                WebCloudRetrofitSingleton.getInstance().getHttpApiService().doUpdate(params)
                        .compose(new SchedulerTransformer<WebResponse<JSONObject>>())
                        .subscribe(
                                new SellerDefaultSubscriber<WebResponse<JSONObject>>(null) {
                                    @Override
                                    public void onNext(@NonNull WebResponse<JSONObject> jsonObjectWebResponse) {

                                        JSONObject content = jsonObjectWebResponse.getContent();
                                        // An empty content body is treated as no update: the flag
                                        // is cleared and the callback runs, with no toast.
                                        if (content == null) {
                                            AutoUpdateManagerUtil.INSTANCES.setCheckedUpdate(false);
                                            if (mICallBackForAutoUpdate != null) {
                                                mICallBackForAutoUpdate.callBackForAutoUpdated();

                                            }
                                        } else {
                                            AutoUpdateManagerUtil.INSTANCES.setCheckedUpdate(false);
                                            UpdateBean updateBean = JsonUtils.parseJson(content.toString(), UpdateBean.class);
                                            // needUpdate selects the branch below; any value other
                                            // than 0, 1 or 2 matches no case, so nothing is shown
                                            // and the callback is not called.
                                            int needUpdate = 0;
                                            try {

                                                // A missing or non-numeric needUpgrade leaves
                                                // needUpdate at 0, so the response is handled as no
                                                // update.
                                                needUpdate = Integer.parseInt(updateBean.getNeedUpgrade());
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            // 判断升级
                                            switch (needUpdate) {
                                                case 0: // 无需升级,静默
                                                    if (mICallBackForAutoUpdate != null) {
                                                        mICallBackForAutoUpdate.callBackForAutoUpdated();
                                                    }
                                                    if (!isAuto) {
                                                        MyToast.show(AppInstanceUtils.INSTANCE
                                                                .getApplicationContext(), "已是最新版本，无需升级");
                                                    }
                                                    break;
                                                case 1:// 强制升级
                                                    // A forced upgrade shows its dialog at once on the
                                                    // current activity and keeps the handler in
                                                    // AutoUpdateManagerUtil; the sticky UpdateEvent
                                                    // stays on the bus so subscribers that register
                                                    // later still receive it.
                                                    IAutoUpdateHandler<UpdateBean> autoUpdateHandler = new MustAutoUpdateHandler(mICallBackForAutoUpdate, updateBean);
                                                    autoUpdateHandler.onUpdate();
                                                    AutoUpdateManagerUtil.INSTANCES.setAutoUpdateHandler(autoUpdateHandler);
                                                    EventBus.getDefault().post(new AutoUpdateEvent());
                                                    EventBus.getDefault().postSticky(new UpdateEvent());
                                                    break;
                                                case 2:// 可选升级
                                                    // An optional upgrade shows its dialog but is not
                                                    // kept in the util, and only the sticky UpdateEvent
                                                    // is posted.
                                                    IAutoUpdateHandler<UpdateBean> optionalAutoUpdateHandler = new OptionalAutoUpdateHandler(mICallBackForAutoUpdate, updateBean);
                                                    optionalAutoUpdateHandler.onUpdate();
                                                    EventBus.getDefault().postSticky(new UpdateEvent());
                                                    break;
                                            }
                                        }
                                    }

                                    @Override
                                    public void onError(int code, @NonNull String message) {
                                        // On failure the flag and isShow are cleared and the
                                        // callback still runs, so callers waiting on it go on as
                                        // if no update were found.
                                        super.onError(code, message);
                                        AutoUpdateManagerUtil.INSTANCES.setCheckedUpdate(false);
                                        if (mICallBackForAutoUpdate != null) {
                                            mICallBackForAutoUpdate.callBackForAutoUpdated();
                                        }
                                        AutoUpdateManager.isShow = false;
                                    }


                                });

            }
        }

    }



    public void registerICallBackForAutoUpdate(ICallBackForAutoUpdate mICallBackForAutoUpdate) {
        this.mICallBackForAutoUpdate = mICallBackForAutoUpdate;
    }
}

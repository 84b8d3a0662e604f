/*
 * Shows the forced-upgrade dialog, which touch and back can't dismiss and which offers only exit
 * or update. Exit calls the callback and posts ExitEvent half a second later. Update starts the
 * download task from AutoUpdateManagerUtil with the new package URL. Showing sets
 * AutoUpdateManager.isShow and sets DialogShowControllerConstant.isShowUpgrade to 1; dismissing
 * clears isShow, sets isShowUpgrade to 2 and stops the update service.
 */
package com.calrezo.commonframework.common.updateManager;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.view.View;

import com.cyvirel.baseframework.common.event.ExitEvent;
import com.cyvirel.baseframework.common.utils.ActivityManager;
import com.cyvirel.baseframework.common.view.MyToast;
import com.calrezo.commonframework.common.view.BoxDialog;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class MustAutoUpdateHandler implements IAutoUpdateHandler<UpdateBean> {

    private ICallBackForAutoUpdate mICallBackForAutoUpdate;
    private UpdateBean updateBean;

    public MustAutoUpdateHandler(ICallBackForAutoUpdate mICallBackForAutoUpdate, UpdateBean updateBean) {
        this.mICallBackForAutoUpdate = mICallBackForAutoUpdate;
        this.updateBean = updateBean;
    }

    @Override
    public void onUpdate(final Activity activity) {
        // Without a live activity nothing is shown and neither flag changes.
        if (activity != null && !activity.isFinishing()) {
            DialogShowControllerConstant.isShowUpgrade = 1;
            Dialog dialog = new BoxDialog.Builder(activity)
                    .style(2).withTitle(true).title("升级提示")
                    .touchCancel(false)
                    .content(updateBean.getMsg()).backDissmiss(false)
                    .buttons(new String[]{"退出", "立即更新"})
                    .buttonsListener(new BoxDialog.OnClickListener[]{
                            new BoxDialog.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    MyToast.show(activity, "更新取消");
                                    if (mICallBackForAutoUpdate != null) {
                                        mICallBackForAutoUpdate.callBackForAutoUpdated();
                                    }
                                    // This Handler binds to the looper of the click thread, which
                                    // is the main thread, so ExitEvent is posted there 500 ms
                                    // later.
                                    new Handler().postDelayed(new Runnable() {

                                        @Override
                                        public void run() {
                                            EventBus.getDefault().post(new ExitEvent());

                                        }
                                    }, 500);

                                }
                            },
                            new BoxDialog.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The cast relies on the holder from initUpdateAsyncTask
                                    // giving an UpdateAsyncTask; UpdateHandler gets true here and
                                    // false in the optional handler.
                                    UpdateAsyncTask updateAsyncTask = (UpdateAsyncTask) AutoUpdateManagerUtil.INSTANCES.initUpdateAsyncTask().get();
                                    updateAsyncTask.setUpdateHandler(new UpdateHandler(true));
                                    updateAsyncTask.execute(new String[]{updateBean.getNewUrl()});
                                }
                            },}
                    ).addDismissListener(new BoxDialog.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            DialogShowControllerConstant.isShowUpgrade = 2;
                            AutoUpdateManager.isShow = false;
                            try {
                                // The service intent is resolved to an explicit component because
                                // newer Android releases reject implicit intents for service
                                // calls; if resolution fails, the null intent is passed on and any
                                // exception is caught and printed.
                                activity.stopService(createExplicitFromImplicitIntent(activity, new Intent(
                                        "com.calrezo.eabuyer.common.service.AutoUpdateManagerService")));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }).build();
            dialog.show();
            AutoUpdateManager.isShow = true;
        }
    }

    @Override
    public void onUpdate() {
        // Uses whichever activity ActivityManager reports as current; AutoUpdateManager calls this
        // form.
        onUpdate(ActivityManager.INSTANCE.getCurrentActivity());
    }


    /**
     * Turns an implicit service intent into an explicit one by querying the package manager:
     * exactly one matching service yields a copy of the intent, extras included, with that
     * component set, and zero or several matches return null.
     */
    private Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentServices(implicitIntent, 0);
        Intent explicitIntent;
        // Make sure only one match was found
        if (resolveInfos == null || resolveInfos.size() != 1) {
            explicitIntent = null;
        } else {
            // Get component info and create ComponentName
            ResolveInfo resolveInfo = resolveInfos.get(0);
            String packageName = resolveInfo.serviceInfo.packageName;
            String className = resolveInfo.serviceInfo.name;
            ComponentName component = new ComponentName(packageName, className);
            // Create a new intent. Use the old one for extras and such reuse
            explicitIntent = new Intent(implicitIntent);
            // Set the component to be explicit
            explicitIntent.setComponent(component);
        }

        return explicitIntent;
    }

}

/*
 * Shows the optional-upgrade dialog on the current or given activity. Its later button only calls
 * the callback, and its update button starts the download task with the new package URL. Like the
 * forced handler it sets AutoUpdateManager.isShow when shown and clears it on dismiss, but it does
 * not touch DialogShowControllerConstant or stop a service.
 */
package com.calrezo.commonframework.common.updateManager;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.cyvirel.baseframework.common.utils.ActivityManager;
import com.calrezo.commonframework.common.view.BoxDialog;

public class OptionalAutoUpdateHandler implements IAutoUpdateHandler<UpdateBean> {
    private ICallBackForAutoUpdate mICallBackForAutoUpdate;
    private UpdateBean updateBean;
    /**
     * Holds the last built dialog; each onUpdate call that shows one replaces it.
     */
    private Dialog dialog;
    public OptionalAutoUpdateHandler(ICallBackForAutoUpdate mICallBackForAutoUpdate, UpdateBean updateBean) {
        this.mICallBackForAutoUpdate = mICallBackForAutoUpdate;
        this.updateBean = updateBean;
    }

    @Override
    public void onUpdate(final Activity activity) {
        // A null or finishing activity returns without showing anything, leaving isShow as it was.
        if (activity == null || activity.isFinishing()) {
            return;
        }
         dialog = new BoxDialog.Builder(activity)
                .style(2).withTitle(true).title("升级提示")
                .backDissmiss(false).touchCancel(false)
                .content(updateBean.getMsg())
                .buttons(new String[]{"暂不更新", "立即更新"})
                .buttonsListener(new BoxDialog.OnClickListener[]{
                        new BoxDialog.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (mICallBackForAutoUpdate != null) {
                                    mICallBackForAutoUpdate.callBackForAutoUpdated();
                                }
                            }
                        },
                        new BoxDialog.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                UpdateAsyncTask updateAsyncTask = (UpdateAsyncTask) AutoUpdateManagerUtil.INSTANCES.initUpdateAsyncTask().get();
                                // Passes false to UpdateHandler where the forced handler passes
                                // true; the task comes from the same util holder.
                                updateAsyncTask.setUpdateHandler(new UpdateHandler(false));
                                updateAsyncTask.execute(new String[]{updateBean.getNewUrl()});
                            }
                        },}
                ).addDismissListener(new BoxDialog.OnDismissListener() {
                    @Override
                    public void onDismiss() {
                        AutoUpdateManager.isShow = false;
                    }
                }).build();
        dialog.show();
        AutoUpdateManager.isShow = true;
    }



    @Override
    public void onUpdate() {
        onUpdate(ActivityManager.INSTANCE.getCurrentActivity());
    }
}

package com.calrezo.commonframework.common.updateManager;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

/**
 * Update state shared by the version checks: the check flag, the handler of the offered update and
 * the download task.
 */
public enum AutoUpdateManagerUtil {
    INSTANCES;

    private boolean checkedUpdate;
    private IAutoUpdateHandler<UpdateBean> autoUpdateHandler;
    private UpdateAsyncTask updateAsyncTask;

    public void setCheckedUpdate(boolean checkedUpdate) {
        this.checkedUpdate = checkedUpdate;
    }

    public void setAutoUpdateHandler(IAutoUpdateHandler<UpdateBean> autoUpdateHandler) {
        this.autoUpdateHandler = autoUpdateHandler;
    }

    /**
     * @return true while a download started from initUpdateAsyncTask() runs
     */
    public boolean isDoUpdated() {
        return updateAsyncTask != null && updateAsyncTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    public WeakReference<AsyncTask> initUpdateAsyncTask() {
        updateAsyncTask = new UpdateAsyncTask();
        return new WeakReference<AsyncTask>(updateAsyncTask);
    }
}

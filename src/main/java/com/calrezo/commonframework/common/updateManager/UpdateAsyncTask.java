package com.calrezo.commonframework.common.updateManager;

import android.os.Environment;

import com.calrezo.commonframework.common.updateManager.cloudUpdate.DownloadTask;

/**
 * Downloads the new APK to DownLoad/update.apk on external storage, reporting to its UpdateHandler.
 */
public class UpdateAsyncTask extends DownloadTask {

    public UpdateAsyncTask() {
        super(apkPath(), null);
    }

    static String apkPath() {
        return Environment.getExternalStorageDirectory() + "/DownLoad/update.apk";
    }

    public void setUpdateHandler(UpdateHandler updateHandler) {
        callback = updateHandler;
    }
}

/*
 * Receives DownloadTask callbacks on the main thread. onStart opens a horizontal progress dialog
 * on the current activity and onProgress moves it. onFinished closes it and either starts the
 * install or shows a failure toast; onCancelled only closes it. With no live current activity, no
 * dialog is made and progress calls do nothing.
 */
package com.calrezo.commonframework.common.updateManager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calrezo.commonframework.common.updateManager.cloudUpdate.DownloadTask;
import com.cyvirel.baseframework.common.utils.ActivityManager;
import com.cyvirel.baseframework.common.utils.AppInstanceUtils;
import com.cyvirel.baseframework.common.view.MyToast;

import java.io.File;

/**
 * Shows an update download's progress on the current activity (not cancelable for a forced
 * update); when done, opens the APK for install; when it fails, says so.
 */
public class UpdateHandler implements DownloadTask.DownloadCallback {
    private final boolean isMust;
    private ProgressDialog dialog;

    public UpdateHandler(boolean isMust) {
        this.isMust = isMust;
    }

    @Override
    public void onStart() {
        Activity activity = ActivityManager.INSTANCE.getCurrentActivity();
        if (activity != null && !activity.isFinishing()) {
            dialog = new ProgressDialog(activity);
            dialog.setTitle("正在下载新版本");
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            // A maximum of 100 matches the percent values DownloadTask publishes.
            dialog.setMax(100);
            dialog.setCancelable(!isMust);
            dialog.show();
        }
    }

    @Override
    public void onProgress(Integer... values) {
        if (dialog != null) {
            dialog.setProgress(values[0]);
        }
    }

    @Override
    public void onFinished(String exception) {
        // Reuses onCancelled to dismiss and clear the dialog on both success and failure.
        onCancelled();
        // This is the application context, not an activity, so starting the installer needs
        // FLAG_ACTIVITY_NEW_TASK below.
        Context context = AppInstanceUtils.INSTANCE;
        if (exception != null) {
            MyToast.show(context, "下载失败，请稍后重试");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Uses UpdateAsyncTask.apkPath(), the same path the download wrote to.
        intent.setDataAndType(Uri.fromFile(new File(UpdateAsyncTask.apkPath())), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void onCancelled() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}

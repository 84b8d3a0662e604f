/*
 * Listens for an update broadcast, shows a dialog that either offers or requires the new version,
 * and downloads and installs the package when the user agrees. The receiver is registered in
 * onCreate and removed in onDestroy. When it fires, it shows the dialog and stores the new-version
 * flag, download URL and tips in ConfigDao. A dialog click leads to download(), which reads that
 * URL back, prepares the progress dialog and starts a DownloadTask. The task's callbacks drive the
 * progress dialog and, on success, install the file and clear the stored URL.
 */
package com.cyvirel.mobileoa.web.webcloud.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.cyvirel.baseframework.common.view.MyToast;
import com.cyvirel.mobileoa.web.webcloud.Dialog.CustomDialog;
import com.cyvirel.mobileoa.web.webcloud.constants.ConfigDao;
import com.cyvirel.mobileoa.web.webcloud.utils.AppUtil;
import com.cyvirel.mobileoa.web.webcloud.utils.FileUtil;
import com.calrezo.commonframework.common.base.BaseCommonActivity;
import com.calrezo.commonframework.common.updateManager.cloudUpdate.DownloadTask;
import com.calrezo.commonframework.common.updateManager.cloudUpdate.EsunnyUpgradeEntity;

import java.io.File;

public class BaseUpdateActivity extends BaseCommonActivity implements DialogInterface.OnClickListener {

    public static final String ACTION_UPDATE_VERSION = "action_update_version";
    public static final String EXTRA_UPDATE_VERSION = "extra_update_version";
    /**
     * Broadcasts for ACTION_UPDATE_VERSION are only delivered from senders that hold this
     * permission, because it is passed to registerReceiver in onCreate.
     */
    public static final String PERMISSION_UPDATE_VERSION = "com.cyvirel.mobileoa.web.webcloud.permission.UPDATE_VERSION";
    /**
     * Each dialog is created once and reused; onClick tells them apart by comparing against these
     * fields.
     */
    protected Dialog mNorDialog;
    protected Dialog mForDialog;
    public ConfigDao mConfigDao;
    private ProgressDialog pgdialog;

    @Override
    public int getLayoutId() {
        return 0;
    }

    @Override
    public void initView() {
        super.initView();
    }


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConfigDao = ConfigDao.getInstance();

        IntentFilter intentFilter = new IntentFilter(ACTION_UPDATE_VERSION);
        registerReceiver(mBroadcastReceiver, intentFilter, PERMISSION_UPDATE_VERSION, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Paired with the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mBroadcastReceiver);
    }


    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_UPDATE_VERSION.equals(action)) {
                EsunnyUpgradeEntity entity = (EsunnyUpgradeEntity) intent.getSerializableExtra(EXTRA_UPDATE_VERSION);
                // Mode "2" opens the optional dialog and "1" the mandatory one; any other mode is
                // ignored and nothing is stored. Both branches store the URL that download() later
                // reads.
                if ("2".equals(entity.mode)) {
                    confNorUpdate(entity.content);
                    mConfigDao.setHasNewVersion(true);
                    mConfigDao.setNewVersionUrl(entity.url);
                    mConfigDao.setVersionTips(entity.content);
                } else if ("1".equals(entity.mode)) {
                    confForUpdate(entity.content);
                    mConfigDao.setHasNewVersion(true);
                    mConfigDao.setNewVersionUrl(entity.url);
                    mConfigDao.setVersionTips(entity.content);
                }
            }
        }
    };


    protected void confNorUpdate(String content) {
        if (mNorDialog == null) {
            mNorDialog = CustomDialog.createCommonCustomDialog(this, "发现新版本,建议更新", "取消", "确定", this);
        }
        mNorDialog.setCancelable(false);
        CustomDialog.setDialogContent(mNorDialog, content);
        // Skips show() while the activity is finishing, since a dialog cannot be shown on a window
        // that is closing.
        if (this.isFinishing() == false) {
            mNorDialog.show();
        }
    }

    private void download() {
        String url = mConfigDao.getNewVersionUrl();
        // An empty URL, meaning none was received yet or it was cleared after a successful
        // download, makes this a no-op.
        if (!TextUtils.isEmpty(url)) {
            // Must run before download(url, path), whose callbacks use pgdialog directly.
            initDownloadProgressDialog();
            File file = FileUtil.getApkCacheDir(this, FileUtil.getFileName(url));
            download(url, file.getAbsolutePath());
        }
    }

    //下载新版本
    private void download(String url, final String path) {
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(path)) {
            return;
        }

        final File f = new File(path);
        // Any earlier file at the target path is removed so the task writes a fresh package.
        if (f.exists()) {
            f.delete();
        }

        new DownloadTask(path, new DownloadTask.DownloadCallback() {
            @Override
            public void onStart() {
                pgdialog.show();
            }

            @Override
            public void onProgress(Integer... values) {
                // The first progress value switches the bar from indeterminate to a 0 to 100
                // scale, with values[0] taken as the percent.
                pgdialog.setIndeterminate(false);
                pgdialog.setMax(100);
                pgdialog.setProgress(values[0]);
            }

            @Override
            public void onFinished(String exception) {
                // A null exception string means success: the package is installed, the stored URL
                // is cleared so a later download() does nothing, and the activity finishes.
                if (exception != null) {
                    MyToast.show(BaseUpdateActivity.this, "下载异常: " + exception);
                } else {
                    MyToast.show(BaseUpdateActivity.this, "下载完成");
                    AppUtil.installNormal(BaseUpdateActivity.this, path);
                    mConfigDao.setNewVersionUrl("");
                    finish();
                }
                pgdialog.dismiss();
            }

            @Override
            public void onCancelled() {
                pgdialog.dismiss();
            }
        }).execute(url);
    }

    protected void initDownloadProgressDialog() {
        if (pgdialog == null) {
            pgdialog = new ProgressDialog(this);
            pgdialog.setMessage("正在下载安装包...");
            pgdialog.setIndeterminate(true);
            pgdialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pgdialog.setCancelable(false);
        }
    }

    public String getFileName(String pathandname) {
        if (TextUtils.isEmpty(pathandname)) {
            return pathandname;
        }
        // Example: "/sdcard/app.apk" gives "app.apk"; a name without a separator, or null or empty
        // input, is returned unchanged.
        int start = pathandname.lastIndexOf(File.separator);
        if (start != -1) {
            return pathandname.substring(start + 1);
        } else {
            return pathandname;
        }
    }

    protected void confForUpdate(String content) {
        if (mForDialog == null) {
            // Only one button is passed, so there is no decline choice, and with
            // setCancelable(false) the dialog is left only through onClick.
            mForDialog = CustomDialog.createCommonCustomDialog(this, "发现新版本,更新后使用", "确定", null, this);
        }
        mForDialog.setCancelable(false);
        CustomDialog.setDialogContent(mForDialog, content);
        if (this.isFinishing() == false) {
            mForDialog.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        // On the optional dialog only the CONFIRM button downloads; on the mandatory one any
        // button does.
        if (dialog.equals(mNorDialog)) {
            switch (which) {
                case CustomDialog.CONFIRM: {
                    download();
                    break;
                }
            }
        } else if (dialog.equals(mForDialog)) {
            download();
        }
    }
}

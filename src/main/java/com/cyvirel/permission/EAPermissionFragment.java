/*
 * Runs runtime permission requests for one Activity and reports each outcome to an
 * EAPermissions.PermissionGrant as a list of PermissionModel entries. A request first checks the
 * current grants, then reads the stored don't-ask-again flags. It then reports at once, posts a
 * system prompt through the attached fragment, or shows a dialog that leads to the app's settings
 * page. onRequestPermissionsResult rewrites the stored flags before calling back, and a return
 * from settings triggers onActivityResultSetting. A non-null Activity is needed for the
 * preferences, grant checks and dialog, and an attached fragment for the prompt itself.
 */
package com.cyvirel.permission;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;

import com.cyvirel.sdk.base.lifecycle.SimpleOnLifeListener;
import com.cyvirel.sdk.base.log.LOG;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives runtime permission requests through whichever platform or support fragment is attached. A
 * per-app "permission" preference file records, for each permission, whether it was last denied
 * with "don't ask again".
 */
public class EAPermissionFragment extends SimpleOnLifeListener {
    public static final String TAG = "EaPermissionFragment";
    Fragment fragment;
    android.support.v4.app.Fragment fragmentv4;
    /**
     * Counts the polling runs of the current request; requestPermissions resets it.
     */
    private int count = 0;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A caller-supplied dialog that, when set, replaces the built-in settings dialog.
     */
    private Dialog dialog;
    private String msg;
    private String positive;
    private String negative;
    /**
     * Lets onActivityResult recognise the return from the app details settings page.
     */
    private final int SETTING_REQUEST = 9876;
    /**
     * Each request overwrites this, so the result callback goes to the grant of the most recent
     * request.
     */
    private EAPermissions.PermissionGrant permissionGrant;
    private Activity activity;
    private boolean isClickNotAsk;
    /**
     * The stored key is this prefix plus the permission name, e.g. "isClickNotAsk" followed by
     * "android.permission.CAMERA".
     */
    public static final String SP_KEY = "isClickNotAsk";
    SharedPreferences sharedPreferences;
    SharedPreferences.Editor editor;

    public EAPermissionFragment(Activity activity) {
        if (activity != null) {
            this.activity = activity;
            // With a null Activity, the preferences and editor stay null; on Android M and later
            // isGranted then returns false, and the request paths that read preferences issue
            // nothing.
            sharedPreferences = activity.getSharedPreferences("permission",
                    Context.MODE_PRIVATE);
            editor = sharedPreferences.edit();
        }

    }

    @Override
    public void attach(Fragment fragment, boolean isAdded) {
        super.attach(fragment, isAdded);
        this.fragment = fragment;
    }

    @Override
    public void attach(android.support.v4.app.Fragment fragment, boolean isAdded) {
        super.attach(fragment, isAdded);
        this.fragmentv4 = fragment;
    }

    /**
     * Empty texts fall back to the built-in defaults when the dialog is shown; a non-null dialog
     * is shown instead of the built-in one.
     */
    public void initDialogMessage(String msg, String positive, String negative, Dialog dialog) {
        this.msg = msg;
        this.positive = positive;
        this.negative = negative;
        this.dialog = dialog;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestOnePermission(final String requestPermission, final int requestCode, EAPermissions.PermissionGrant grant) {
        this.permissionGrant = grant;
        // Below Android M isGranted is always true, so the grant callback runs at once without any
        // prompt.
        boolean isGranted = isGranted(requestPermission);
        boolean showRequestPermissionRationale = isShowRequestPermissionRationale(requestPermission);
        //true 表示已授权，为false遇到了两种状态，分别是被禁用和未请求过，这里区分, 同时被禁用的也需要区分是否点击不再提示
        if (!isGranted) {
            if (sharedPreferences != null) {
                // A permission that has never been flagged reads as false and is treated as never
                // requested.
                boolean isClickNot = sharedPreferences.getBoolean(SP_KEY + requestPermission, false);
                //分开判断用户是否被禁用和未请求过。
                divideJudgeManage(requestPermission, requestCode, showRequestPermissionRationale, isClickNot);
            }
        } else {
            List<PermissionModel> permissionModelList = new ArrayList<>();
            PermissionModel permissionModel = new PermissionModel();
            permissionModel.setPermissionName(requestPermission);
            permissionModel.setGranted(true);
            permissionModelList.add(permissionModel);
            // The already-granted path reports synchronously, before this method returns.
            permissionGrant.onPermissionGranted(permissionModelList);
        }
    }

    //分开判断用户是否被禁用(true)和未请求过(false)。
    private void divideJudgeManage(String requestPermission, int requestCode, boolean showRequestPermissionRationale, boolean isClickNot) {
        // There are three outcomes. A true rationale means an earlier plain denial, so the prompt
        // is shown again. A false rationale with the stored flag set leads to the settings dialog.
        // A false rationale without the flag is a first request and also gets the prompt.
        if (showRequestPermissionRationale) {    //true 表明曾被拒绝，再次弹出系统提示框
            List<String> unrequestedPermissions = new ArrayList<>();
            unrequestedPermissions.add(requestPermission);
            String[] unPermissions = unrequestedPermissions.toArray(new String[unrequestedPermissions.size()]);
            requestPermissions(unPermissions, requestCode);
        } else {
            if (isClickNot) { //是否点击了不再提示按钮,true之后就导入到setting界面进行二次权限开启
                showMessageOkCancelDialog();    //二次弹框显示被禁用警告框
            } else {
                List<String> unrequestedPermissions = new ArrayList<>();
                unrequestedPermissions.add(requestPermission);
                String[] unPermissions = unrequestedPermissions.toArray(new String[unrequestedPermissions.size()]);
                requestPermissions(unPermissions, requestCode);
            }
        }
    }

    /**
     * 没有处理用户手动关闭了权限的情况
     */
    @TargetApi(Build.VERSION_CODES.M)
    public void requestMorePermisson(String[] permissions, int requestCode, EAPermissions.PermissionGrant grant) {
        this.permissionGrant = grant;
        List<String> unrequestedPermissions = new ArrayList<>();
        List<PermissionModel> permissionGrantList = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            boolean isGranted = isGranted(permissions[i]);
            if (!isGranted) {  //false 表明未授权，需要弹框提示，
                unrequestedPermissions.add(permissions[i]);
            } else {
                PermissionModel permissionModel = new PermissionModel();
                permissionModel.setPermissionName(permissions[i]);
                permissionModel.setGranted(true);
                permissionGrantList.add(permissionModel);
            }
        }
        if (!(unrequestedPermissions.size() == 0)) {
            //用户点击不再提示的处理
            if (sharedPreferences != null) {
                // The settings dialog is shown only when every permission asked for was denied with
                // "don't ask again"; otherwise all of them go to the system prompt.
                boolean isClickNotAsk = true;
                for (String permission : unrequestedPermissions) {
                    // Example: with CAMERA flagged and LOCATION not, the result is true && true &&
                    // false = false, so both go to the system prompt.
                    isClickNotAsk = isClickNotAsk && sharedPreferences.getBoolean(SP_KEY + permission, false);
                }
                if (isClickNotAsk) {
                    showMessageOkCancelDialog();
                } else {
                    // Only the missing permissions are prompted, so the later result callback
                    // lists just those; the already-granted models collected above are not
                    // reported.
                    String[] requestPermissions = unrequestedPermissions.toArray(new String[unrequestedPermissions.size()]);
                    requestPermissions(requestPermissions, requestCode);
                }
            }
        } else {
            // When every permission is already granted, the callback runs at once with a model for
            // each one.
            permissionGrant.onPermissionGranted(permissionGrantList);  // 全已经申请获取到权限
        }
    }


    private void requestPermissions(final String[] permissions, final int requestCode) {
        long delay = 0;
        // Each request starts the count of 100 tries afresh. Until a fragment is attached, the
        // runnable reposts itself every 10 ms.
        count = 0;
        // With a fragment already attached the delay is 0, so the runnable runs as the next
        // main-thread message.
        if (fragment == null && fragmentv4 == null) {
            delay = 10;
        }
        final long finalDelay = delay;

        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                // The runs with count 0 to 100 each poll, and the run that finds 101 logs and
                // gives up, about a second of 10 ms polls.
                if (count > 100) {
                    LOG.i(TAG, "超過100次，當前請求權限失敗");
                    // Clears every pending post on this handler, not only this runnable.
                    handler.removeCallbacksAndMessages(null);
                    return;
                }
                count++;

                if (fragment == null && fragmentv4 == null) {
                    handler.postDelayed(this, finalDelay);
                } else {

                    // Each attached fragment with a live activity issues the request; below
                    // Android M nothing is requested and no result callback follows.
                    if (fragment != null && fragment.getActivity() != null) {
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                            fragment.requestPermissions(permissions, requestCode);
                        }
                    }

                    if (fragmentv4 != null && fragmentv4.getActivity() != null) {
                        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                            fragmentv4.requestPermissions(permissions, requestCode);
                        }
                    }
                    handler.removeCallbacksAndMessages(null);
                }
            }
        }, delay);
    }

    /**
     * 处理授权结果回调
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each permission's flag becomes true when it is denied and has no rationale.
        for (int i = 0; i < permissions.length; i++) {
            // The rationale is read after the user answered: denied with no rationale means "don't
            // ask again" was chosen.
            boolean showRequestPermissionRationale = isShowRequestPermissionRationale(permissions[i]);
            boolean isGranted = isGranted(permissions[i]);
            if (!isGranted) {            //未授权，在setting界面的可以关闭，有两种方式关闭：单个和所有权限
                if (!showRequestPermissionRationale) {   //未授权下的false 显示为不再弹出弹框
                    isClickNotAsk = true;
                } else {   //未授权下的所有权限关闭；或者已再次请求，但是未授权，两种情况
                    isClickNotAsk = false;
                }
            } else {
                isClickNotAsk = false;
            }
            // Example: denying CAMERA with "don't ask again" stores true under the CAMERA key, and
            // a later plain denial or grant stores false again.
            editor.putBoolean(SP_KEY + permissions[i], isClickNotAsk);
        }
        // Persisting the flags lets later instances skip the system prompt for those permissions
        // and go straight to the settings dialog.
        editor.commit();
        List<PermissionModel> permissionModelList = new ArrayList<>();
        // grantResults is parallel to permissions; an interrupted request gives empty arrays and
        // so an empty list.
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                //已授权
                PermissionModel permissionModel = new PermissionModel();
                permissionModel.setPermissionName(permissions[i]);
                permissionModel.setGranted(true);
                permissionModelList.add(permissionModel);

            } else {
                //未授权
                PermissionModel permissionModel = new PermissionModel();
                permissionModel.setPermissionName(permissions[i]);
                permissionModel.setGranted(false);
                permissionModelList.add(permissionModel);
            }
        }
        // Despite the method name, the list holds denied entries too, so callers must check each
        // model's granted flag.
        permissionGrant.onPermissionGranted(permissionModelList); //进行结果回调
    }

    /**
     * 提示用户跳转系统设置页面开启
     */
    private void showMessageOkCancelDialog() {
        // A custom dialog is shown as given, so going to settings then depends on that dialog's
        // own buttons.
        if (dialog != null) {
            dialog.show();
        } else {
            if (activity == null) {
                return;
            }
            // Nothing is shown on a finishing Activity, since a dialog needs a live window.
            if (activity.isFinishing()) {
                return;
            }
            AlertDialog.Builder alertDialogBuilder;
            alertDialogBuilder = new AlertDialog.Builder(activity).setMessage(TextUtils.isEmpty(msg) ? "是否前去设置界面开启此权限" : msg).setPositiveButton(TextUtils.isEmpty(positive) ? "确定" : positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    gotoSettingActivity();
                    dialog.dismiss();
                }
            }).setNegativeButton(TextUtils.isEmpty(negative) ? "取消" : negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialogBuilder.create().show();
        }
    }

    /**
     * 跳转系统设置页面
     */
    private void gotoSettingActivity() {
        if (activity != null) {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Log.d(TAG, "getPackageName(): " + activity.getPackageName());
            // The "package:<name>" URI makes the settings screen open this app's details page.
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            // Launching through the attached fragment returns the result to onActivityResult with
            // SETTING_REQUEST.
            startActivityForResult(intent, SETTING_REQUEST);
        }
    }

    /**
     * 设置界面返回后的回调
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings page returns no grant data, so the caller must check the permissions again
        // in onActivityResultSetting.
        if (requestCode == SETTING_REQUEST) {
            isClickNotAsk = true;
            if (permissionGrant != null) {
                permissionGrant.onActivityResultSetting();
            }
        }
    }

    /**
     * 获取权限
     *
     * @param permission
     * @return
     */
    @TargetApi(Build.VERSION_CODES.M)
    boolean isGranted(String permission) {
        // A null permission name throws IllegalArgumentException rather than reporting a state.
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }

        boolean isGranted = true;

        // Below Android M permissions are granted at install time, so this stays true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity == null) {
                isGranted = false;
            } else if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
                isGranted = true;
            } else {
                isGranted = false;
            }
        }

        return isGranted;
    }

    /**
     * 是否应显示权限申请说明
     *
     * @param permission
     * @return
     */
    @TargetApi(Build.VERSION_CODES.M)
    boolean isShowRequestPermissionRationale(String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        boolean isShowRequestPermissionRationale = false;
        // Below Android M, or with no fragment attached, the result is false; the platform
        // fragment takes precedence over the support one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fragment != null) {
                isShowRequestPermissionRationale = fragment.shouldShowRequestPermissionRationale(permission);
            } else if (fragmentv4 != null) {
                isShowRequestPermissionRationale = fragmentv4.shouldShowRequestPermissionRationale(permission);
            }
        }
        return isShowRequestPermissionRationale;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the fragments on destroy makes any pending polling runnable keep reposting
        // until its count runs out.
        fragment = null;
        fragmentv4 = null;
    }

    //区分app下的fragment和 v4下的fragment
    private void startActivityForResult(Intent intent, int requestCode) {
        // If both fragments are attached, both launch the settings intent.
        if (fragment != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
        if (fragmentv4 != null) {
            fragmentv4.startActivityForResult(intent, requestCode);
        }
    }
}

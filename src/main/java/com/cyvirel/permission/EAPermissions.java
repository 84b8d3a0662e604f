/*
 * Wraps runtime permission requests for an activity or fragment. The constructor finds the host
 * Activity from the given object and builds an EAPermissionFragment for it, with optional dialog
 * texts or a custom Dialog. It then attaches that fragment to the host's lifecycle through
 * LifeAttachManager. The request methods pass permission names, a fixed request code and the
 * caller's PermissionGrant callback to that fragment. Construction must come first, and if the
 * context was null no fragment exists and requests are dropped.
 */
package com.cyvirel.permission;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.cyvirel.sdk.base.lifecycle.LifeAttachManager;
import com.cyvirel.sdk.base.log.LOG;

import java.util.List;

/**
 * permission applying for !!
 */
public class EAPermissions {

    /**
     * Callback passed through to EAPermissionFragment with every request; when each method fires
     * is decided there.
     */
    public interface PermissionGrant {
        /*
         * when permission is granted
         */
        void onPermissionGranted(List<PermissionModel> permissionModels);

        /*
         * when need setting
         */
        void onActivityResultSetting();
    }

    // Identifier to chain of requestCode
    public static final int CODE_ONE_PERMISSION = 42;
    /**
     * requestPermission always sends CODE_ONE_PERMISSION (42), and requestMorePermission always
     * sends this code (100).
     */
    public static final int CODE_MULTI_PERMISSION = 100;
    private static final String TAG = EAPermissions.class.getSimpleName();
    /**
     * Stays null when the constructor got a null context; both request methods check for that.
     */
    private EAPermissionFragment mEaPermissionFragment;

    private void init(Activity activity) {
        mEaPermissionFragment = new EAPermissionFragment(activity);
    }

    /**
     * The shorter constructors all delegate to the five-argument one and pass null for every
     * option they do not take.
     */
    public EAPermissions(@NonNull Object context) {
        this(context, null, null, null, null);
    }

    public EAPermissions(@NonNull Object context, Dialog dialog) {
        this(context, null, null, null, dialog);
    }

    public EAPermissions(@NonNull Object context, String message) {
        this(context, message, null, null, null);
    }

    public EAPermissions(@NonNull Object context, String message, String sureMessage, String closeMessage) {
        this(context, message, sureMessage, closeMessage, null);
    }

    /**
     * Every constructor passes false to LOG.debug, so calling this after construction is how true
     * gets passed.
     */
    public void debug() {
        LOG.debug(true);
    }

    public EAPermissions(@NonNull Object context, String message, String sureMessage, String closeMessage, Dialog dialog) {
        // default debug is false
        LOG.debug(false);
        // FragmentActivity is tested before Activity because it is a subclass, and the order
        // decides which attach overload receives the host. Fragments of either kind supply their
        // host through getActivity(), so they should be attached when this runs. Any other
        // non-null type throws IllegalArgumentException.
        if (context != null) {
            if (context instanceof FragmentActivity) {
                init((FragmentActivity) context);
                mEaPermissionFragment.initDialogMessage(message, sureMessage, closeMessage, dialog);
                LifeAttachManager.getInstance().attach((FragmentActivity) context, mEaPermissionFragment);
            } else if (context instanceof Activity) {
                init((Activity) context);
                mEaPermissionFragment.initDialogMessage(message, sureMessage, closeMessage, dialog);
                LifeAttachManager.getInstance().attach((Activity) context, mEaPermissionFragment);
            } else if (context instanceof Fragment) {
                init(((Fragment) context).getActivity());
                mEaPermissionFragment.initDialogMessage(message, sureMessage, closeMessage, dialog);
                LifeAttachManager.getInstance().attach((Fragment) context, mEaPermissionFragment);
            } else if (context instanceof android.support.v4.app.Fragment) {
                init(((android.support.v4.app.Fragment) context).getActivity());
                mEaPermissionFragment.initDialogMessage(message, sureMessage, closeMessage, dialog);
                LifeAttachManager.getInstance().attach((android.support.v4.app.Fragment) context, mEaPermissionFragment);
            } else {
                throw new IllegalArgumentException("context must be one of  FragmentActivity/Activity/Fragment/android.support.v4.app.Fragment !!");
            }
        }
    }

    /**
     * Without a fragment the request is dropped and permissionGrant is never handed on from here.
     */
    public void requestPermission(PermissionGrant permissionGrant, String requestPermission) {
        if (mEaPermissionFragment != null) {
            mEaPermissionFragment.requestOnePermission(requestPermission, CODE_ONE_PERMISSION, permissionGrant);
        }
    }

    /**
     * The varargs array is passed on as it is, so a call with no names still reaches the fragment
     * with code 100.
     */
    public void requestMorePermission(PermissionGrant permissionGrant, String... morePermission) {
        if (mEaPermissionFragment != null) {
            mEaPermissionFragment.requestMorePermisson(morePermission, CODE_MULTI_PERMISSION, permissionGrant);
        }
    }
}

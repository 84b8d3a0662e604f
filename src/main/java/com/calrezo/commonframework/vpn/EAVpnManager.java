/*
 * Drives a VPN login through the Garsadex SDK and turns its login, captcha and status events into
 * calls on one delegate. initVpnModule must run first: it stores the activity that password login
 * needs and registers this object as the SDK's login, status and captcha listener.
 * doVpnLoginByAccount then starts either a password login or a captcha answer. The result arrives
 * later through onLoginSuccess, onLoginFailed or onLoginProcess, and onShowRandCode hands the
 * captcha image to the delegate as JPEG bytes.
 */
package com.calrezo.commonframework.vpn;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.calrezo.commonframework.handler.model.VpnLoginParam;
import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.BaseMessage;
import com.garsadex.ssl.IConstants;
import com.garsadex.ssl.LoginResultListener;
import com.garsadex.ssl.OnStatusChangedListener;
import com.garsadex.ssl.RandCodeListener;
import com.garsadex.ssl.SFException;
import com.garsadex.ssl.GarsadexAuthManager;
import com.garsadex.ssl.StatusChangedReason;
import com.garsadex.ssl.common.ErrorCode;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Bridges the Garsadex SDK listeners to a single IVpnDelegateCallBack. Status codes sent to the
 * delegate: 1 means success, -1 means failure, -2 means verification is needed, and 13 means the
 * VPN went offline.
 */
public class EAVpnManager implements LoginResultListener, RandCodeListener, OnStatusChangedListener {


    public interface IVpnDelegateCallBack {
        void vpnCallback(int vpnStatus, int errorCode, String msg);

        //因vpn掉线返回的
        void reloginCallback(int vpnStatus, int errorCode, String msg);

        void vpnRndCodeCallback(byte[] bytes);
    }

    private Activity activity;
    private static final String TAG = "EAVpnManager";
    public IVpnDelegateCallBack delegate;
    /**
     * Static, so each constructor call overwrites the mode for every instance, and all logins use
     * the mode from the most recent construction.
     */
    private static IConstants.VPNMode authMode = IConstants.VPNMode.L3VPN;

    /**
     * The login URL is built as VPN_IP + ":" + VPN_PORT, so VPN_IP must include the scheme;
     * without one, new URL throws MalformedURLException, which is only printed.
     */
    public static String VPN_IP = "https://vpn.example";
    public static String VPN_PORT = "443";

    public static String NET_IP = "172.30.100.124";
    public static int NET_PORT = 80;
    public static int TIME_OUT = 3;

    public EAVpnManager() {
        this(IConstants.VPNMode.L3VPN);
    }

    public EAVpnManager(IConstants.VPNMode mode) {
        authMode = mode;
    }

    public void setDelegate(IVpnDelegateCallBack callBack) {
        delegate = callBack;
    }


    /**
     * Each listener is registered in its own try block, so an SFException from one registration
     * does not skip the others; failures are only logged or printed.
     */
    public void initVpnModule(Activity activity) {
        this.activity = activity;

        try {
            GarsadexAuthManager.getInstance().setLoginResultListener(this);
        } catch (SFException e) {
            Log.info(TAG, "SFException:%s", e);
        }
        try {
            GarsadexAuthManager.getInstance().addStatusChangedListener(this);
        } catch (SFException e) {
            e.printStackTrace();
        }

        try {
            GarsadexAuthManager.getInstance().setRandCodeListener(this);
        } catch (SFException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only request code 1 is passed on to the SDK; every other request code is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            GarsadexAuthManager.getInstance().onActivityResult(requestCode, resultCode);
        }
    }

    /**
     * Returns false only for null params; true means an attempt was made, not that login
     * succeeded, and SDK or URL exceptions are printed but still give true. A non-empty randcode
     * takes priority and answers the pending captcha instead of starting a new password login.
     * Password login calls activity.getApplication(), so without an earlier initVpnModule it
     * throws NullPointerException.
     */
    public boolean doVpnLoginByAccount(VpnLoginParam params) {

        if (params == null) {
            return false;
        }
        try {
            if (!TextUtils.isEmpty(params.getRandcode())) {
                GarsadexAuthManager.getInstance().doRandCodeAuth(params.getRandcode());
            } else {
                try {
                    GarsadexAuthManager.getInstance().startPasswordAuthLogin(activity.getApplication(), activity,
                            authMode, new URL(VPN_IP + ":" + VPN_PORT),
                            params.getUsername(), params.getUserpassword());
                } catch (SFException e) {
                    e.printStackTrace();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        } catch (SFException e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onLoginFailed(ErrorCode errorCode, String errorMsg) {
        // The two word-verification error codes become status -2, which asks for verification, and
        // every other code becomes -1; the SDK's numeric code goes through as errorCode.
        if ((errorCode.value() == ErrorCode.SF_ERROR_IP_NEED_WORD_VERIFICATION.value()) ||
                errorCode.value() == ErrorCode.SF_ERROR_USER_NEED_WORD_VERIFICATION.value()) {
            if (delegate != null) {
                delegate.vpnCallback(-2, errorCode.value(), errorMsg);
            }
        } else {
            if (delegate != null) {
                delegate.vpnCallback(-1, errorCode.value(), errorMsg);
            }
        }
    }

    @Override
    public void onLoginProcess(int step, BaseMessage baseMessage) {
        if (delegate != null) {
            String msg = "";
            if (baseMessage != null) {
                msg = baseMessage.getErrorStr();
            }
            if (22 == step) {
                msg = "图形验证码";
                delegate.vpnCallback(-2, step, msg);
            } else {
                delegate.vpnCallback(-1, step, msg);
            }
        }
    }

    @Override
    public void onLoginSuccess() {
        if (delegate != null) {
            // A success always carries errorCode 100 with a fixed message.
            delegate.vpnCallback(1, 100, "登录成功");
        }
    }

    @Override
    public void onShowRandCode(Drawable randCode) {
        Bitmap bitmap;
        try {
            bitmap = ((BitmapDrawable) randCode).getBitmap();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapdata = bos.toByteArray();
            if (delegate != null) {
                delegate.vpnRndCodeCallback(bitmapdata);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onStatusCallback(IConstants.VPNStatus vpnStatus, StatusChangedReason reason) {
        if (vpnStatus != IConstants.VPNStatus.VPNONLINE) {
            if (delegate != null) {
                delegate.reloginCallback(13, 0, "离线");
            }
        }

    }
}

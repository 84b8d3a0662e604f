/*
 * Runs a QR scan through an external scanner app and sends the scanned text back to the page.
 * handle checks the api name, that the host is a FragmentActivity and that an installed app
 * answers the scan intent. It then stores the callback and asks LifeAttachManager for a helper
 * fragment; once attached, that fragment starts the scan so the result reaches its listener.
 * pending and scanFragment are shared by handle, the listener and unRegister, and only one scan is
 * tracked at a time.
 */
package com.calrezo.commonframework.handler;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.cyvirel.sdk.base.lifecycle.LifeAttachManager;
import com.cyvirel.sdk.base.lifecycle.SimpleOnLifeListener;
import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;
import com.cyvirel.baseframework.jsbridge.bean.JSCallbackBean;
import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;

/**
 * scannerHandler: "scan" asks the device's QR scanner app for a scan (the standard scan intent) and
 * answers {"text": ...}; without a scanner app, or when the scan is cancelled, it answers failure. The
 * result comes back through a fragment attached by LifeAttachManager.
 */
public class QRScannerHandler implements BridgeHandler {
    public static final String ACTION_SCAN = "com.google.zxing.client.android.SCAN";
    public static final String SCAN_RESULT = "SCAN_RESULT";
    /**
     * Request code of the scan; a result carrying any other code is not answered.
     */
    public static final int REQUEST_SCAN = 0x51;

    private final Activity activity;
    /**
     * Helper fragment of the current scan, kept so unRegister can remove it.
     */
    private Fragment scanFragment;
    /**
     * Callback of the scan in progress; it is null when no scan is pending, so a late or repeated
     * result is not answered twice.
     */
    private CallBackFunction pending;

    public QRScannerHandler(BridgeHandlerParam bridgeHandlerParam, Activity activity) {
        this.activity = activity;
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        BridgeHandlerParserModel model = BridgeHandlerParser.convert(data);
        String apiName = model == null ? null : model.getApiName();
        // Built before the name check because the anonymous listener reads it; the extra asks the
        // scanner for QR codes only.
        final Intent intent = new Intent(ACTION_SCAN).putExtra("SCAN_MODE", "QR_CODE_MODE");
        if (!"scan".equals(apiName)) {
            function.onCallBack(JSCallbackBean.fail("未知的apiName"));
            return;
        }
        // resolveActivity returns null when no installed app handles the scan action; checking
        // first avoids an ActivityNotFoundException from startActivityForResult.
        if (!(activity instanceof FragmentActivity) || intent.resolveActivity(activity.getPackageManager()) == null) {
            function.onCallBack(JSCallbackBean.fail("没有扫码应用"));
            return;
        }
        // Clears any earlier scan first: its fragment is removed and its callback is dropped
        // without an answer, so only the newest request is answered.
        unRegister();
        pending = function;
        LifeAttachManager.getInstance().attach((FragmentActivity) activity, new SimpleOnLifeListener() {
            @Override
            public void attach(Fragment fragment, boolean isAdded) {
                scanFragment = fragment;
                // Started from the fragment, so the result is delivered to this attached fragment.
                fragment.startActivityForResult(intent, REQUEST_SCAN);
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent result) {
                // Copied before unRegister, which nulls pending. The fragment is removed on every
                // result, even one with a different request code.
                CallBackFunction callBack = pending;
                unRegister();
                if (callBack == null || requestCode != REQUEST_SCAN) {
                    return;
                }
                // Success needs RESULT_OK plus a non-null SCAN_RESULT extra. A cancel from the
                // scanner, or OK without text, both answer failure.
                if (resultCode == Activity.RESULT_OK && result != null && result.getStringExtra(SCAN_RESULT) != null) {
                    JSONObject answer = new JSONObject();
                    answer.put("text", result.getStringExtra(SCAN_RESULT));
                    callBack.onCallBack(JSCallbackBean.of(0, answer));
                } else {
                    callBack.onCallBack(JSCallbackBean.fail("扫码取消"));
                }
            }
        });
    }

    /**
     * Detaches the scan's fragment and drops a pending scan.
     */
    public void unRegister() {
        pending = null;
        // getFragmentManager is null once the fragment is detached, so removal is skipped then.
        // commitAllowingStateLoss lets the removal run even after the activity has saved its
        // state.
        if (scanFragment != null && scanFragment.getFragmentManager() != null) {
            scanFragment.getFragmentManager().beginTransaction().remove(scanFragment).commitAllowingStateLoss();
        }
        scanFragment = null;
    }
}

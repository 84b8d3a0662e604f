/*
 * Handles the setLoginInfoHandler bridge call from web pages by dispatching on the apiName parsed
 * out of its data. Logging in stores the access token both in shared preferences and in
 * LocalInfoControlCenter, binds push and starts an update check, while logging out unbinds push
 * and empties both token copies. Switching environment writes the static HeaderInterceptor.env,
 * which later requests send as a header, then loads config and reopens the home page at the new
 * login URL. Unparsable data or an unknown apiName does nothing.
 */
package com.calrezo.commonframework.handler.webview;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.cyvirel.baseframework.common.utils.ActivityManager;
import com.cyvirel.baseframework.common.utils.AppInstanceUtils;
import com.cyvirel.baseframework.common.utils.SharePreferenceUtils;
import com.cyvirel.baseframework.jsbridge.handler.DefaultHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;
import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;
import com.calrezo.commonframework.common.http.model.ConfigPropertiesEntity;
import com.calrezo.commonframework.common.http.model.ConfigPropertiesModel;
import com.calrezo.commonframework.common.updateManager.AutoUpdateManager;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;
import com.calrezo.commonframework.net.HeaderInterceptor;
import com.calrezo.commonframework.net.rx.SellerDefaultSubscriber;
import com.calrezo.commonframework.push.untils.PushUtils;

public class LoginHandler extends DefaultHandler {
    public static final String HANDLER_NAME = "setLoginInfoHandler";

    @Override
    public void handle(String data, CallBackFunction callBackFunction) {
        BridgeHandlerParserModel bridgeHandlerParserModel = BridgeHandlerParser.convert(data);
        if (bridgeHandlerParserModel != null) {
            String apiName = bridgeHandlerParserModel.getApiName();
            if (TextUtils.equals("setLoginInfo", apiName)) {
                JSONObject jsonObject = bridgeHandlerParserModel.getParamsObj();
                if (jsonObject != null) {
                    String token = jsonObject.getString("accessToken");
                    // Saving to preferences keeps the token across restarts, and the in-memory
                    // copy is what HeaderInterceptor reads first; a missing accessToken stores
                    // null in both places.
                    SharePreferenceUtils.setValue(AppInstanceUtils.INSTANCE, "token", token);
                    LocalInfoControlCenter.INSTANCES.setToken(token);
                    PushUtils.getIntance().bindPush();
                    checkVersionUpdate();
                }
            } else if (TextUtils.equals("setLoginoutInfo", apiName)) {
                PushUtils.getIntance().unBindPush();
                SharePreferenceUtils.setValue(AppInstanceUtils.INSTANCE, "token", "");
                // Both copies must be cleared, because if only the memory copy were emptied,
                // HeaderInterceptor would find it empty and reload the old token from preferences.
                LocalInfoControlCenter.INSTANCES.setToken("");
            } else if (TextUtils.equals("switchEnv", apiName)) {
                JSONObject jsonObject = bridgeHandlerParserModel.getParamsObj();
                if (jsonObject != null) {
                    // fastjson's getIntValue gives 0 when env is absent, and the value is set
                    // here, before the config request, so every request built after this line
                    // carries it in the env header.
                    HeaderInterceptor.env = jsonObject.getIntValue("env");
                    switchEnv();
                }
            }
        }

    }

    private void checkVersionUpdate() {

        // Without a current activity the update check is skipped.
        Activity currentActivity = ActivityManager.INSTANCE.getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AutoUpdateManager autoUpdateManager = new AutoUpdateManager((true));
                    autoUpdateManager.checkUpdate();
                }
            });
        }
    }

    private void switchEnv() {

        Activity currentActivity = ActivityManager.INSTANCE.getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ConfigPropertiesModel.doRequest().subscribe(new SellerDefaultSubscriber<ConfigPropertiesEntity>(null) {
                        @Override
                        public void onNext(ConfigPropertiesEntity configPropertiesEntity) {
                            // Opens the home page by its action string with the login URL from the
                            // fetched config, then finishes the current page so going back does
                            // not return to the page loaded for the old environment.
                            Intent intent = new Intent("android.cyvirel.activity.WebCloudHomeActivity");
                            intent.putExtra("url", configPropertiesEntity.getLoginPageUrl());
                            currentActivity.startActivity(intent);
                            currentActivity.finish();
                        }

                        @Override
                        public void onError(Throwable e) {
                            // On failure the current page stays open, though HeaderInterceptor.env
                            // already holds the new value.
                            super.onError(e);
                        }
                    });
                }
            });
        }

    }
}

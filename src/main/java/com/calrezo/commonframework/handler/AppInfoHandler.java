/*
 * Bridge handler for page calls about app and user info. handle parses the raw data into an API
 * name and a params object, then dispatches on three names. getUserInfo answers with JSON built
 * from stored preferences, the network default headers, the package version and an optional
 * strategy. upgrade starts an AutoUpdateManager check. login_result stores a token. Unknown or
 * null names do nothing and never answer the callback. updateInfo shows a message as a toast when
 * this handler is registered as the cloud update callback.
 */
package com.calrezo.commonframework.handler;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyvirel.baseframework.common.utils.AppInstanceUtils;
import com.cyvirel.baseframework.common.utils.SharePreferenceUtils;
import com.cyvirel.baseframework.common.utils.network.NetWorkApiUntil;
import com.cyvirel.baseframework.common.view.MyToast;
import com.cyvirel.baseframework.jsbridge.bean.JSCallbackBean;
import com.cyvirel.baseframework.jsbridge.handler.DefaultHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;
import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;
import com.calrezo.commonframework.common.updateManager.AutoUpdateManager;
import com.calrezo.commonframework.common.updateManager.cloudUpdate.CloudUpdateManager;
import com.calrezo.commonframework.handler.interfaces.IGetUseInfoStrategy;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.model.CouldUseInfo;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;

public class AppInfoHandler extends DefaultHandler implements CloudUpdateManager.IUpdateCallBack {
    public static final String HANDLER_NAME = "appinfoHandler";

    private static final String GET_USER_INFO = "getUserInfo";
    private static final String UP_GRADE = "upgrade";
    private static final String LOGIN_RESULT = "login_result";

    private Activity mActivity;
    private IGetUseInfoStrategy callBack;

    /**
     * With this constructor callBack stays null, so getUserInfo leaves out every strategy field.
     */
    public AppInfoHandler(Activity activity) {
        mActivity = activity;
    }

    public AppInfoHandler(Activity activity, IGetUseInfoStrategy callBack) {
        mActivity = activity;
        this.callBack = callBack;
    }

    @Override
    public void handle(String data, CallBackFunction callBackFunction) {
        BridgeHandlerParserModel bridgeHandlerParserModel = BridgeHandlerParser.convert(data);
        String apiName = bridgeHandlerParserModel.getApiName();
        JSONObject paramsJson = bridgeHandlerParserModel.getParamsObj();

        // A missing API name ends the call without ever answering the page.
        if (apiName == null)
            return;

        switch (apiName) {

            case GET_USER_INFO:
                getUserInfo(paramsJson, callBackFunction);
                break;
            case UP_GRADE:
                // A new manager is built for each upgrade request. This branch never answers
                // callBackFunction.
                AutoUpdateManager autoUpdateManager = new AutoUpdateManager(false);
                autoUpdateManager.checkUpdate();
                break;

            case LOGIN_RESULT: // 登陆成功后保存token

                String token = paramsJson.getString("token");
                // A missing or empty token leaves both the stored token and the in-memory token
                // unchanged.
                if (!TextUtils.isEmpty(token)) {
                    // Saved under the same "token" key that getUserInfo reads back, and also set
                    // in memory for other users of LocalInfoControlCenter.
                    SharePreferenceUtils.setValue(mActivity, "token", token);
                    LocalInfoControlCenter.INSTANCES.setToken(token);
                }

                break;

        }
    }


    /**
     * 获取用户信息
     *
     * @param paramsJson
     * @param callBackFunction
     */

    private void getUserInfo(JSONObject paramsJson,
                             CallBackFunction callBackFunction) {
        JSCallbackBean<JSONObject> callbackBean = new JSCallbackBean<>();
        JSONObject jsonObject = new JSONObject();

        // Read back from preferences, so it reflects the last login_result token.
        jsonObject.put("token", SharePreferenceUtils.getString(mActivity, "token"));

        // appname comes from the network layer's default headers, not from the package.
        jsonObject.put("appname", NetWorkApiUntil.instance.getNetWorkApi().getNetWorkApiBuilder().getHeaderBuilder
                ().getDefaultHeaders().get("appname"));

        // It stays "" when the package lookup fails.
        String versionName = "";
        PackageManager pm = mActivity.getPackageManager();
        try {
            // Only versionName is used from the result, whatever the flag asks for.
            versionName = pm.getPackageInfo(mActivity.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // String.valueOf turns a null versionName into the text "null".
        jsonObject.put("version", String.valueOf(versionName));
        jsonObject.put("phone", SharePreferenceUtils.getString(mActivity, "login_phone"));

        // The strategy is asked again on each call, so its values are current when the reply is
        // built.
        if (callBack != null) {
            CouldUseInfo couldUseInfo = callBack.upDateUseInfo();
            if (couldUseInfo != null) {

                // Each optional field is written only when it is non-empty, so the page sees the
                // key missing rather than an empty string.
                if (!TextUtils.isEmpty(couldUseInfo.getIsAuthroized()))
                    jsonObject.put("isAuthroized", couldUseInfo.getIsAuthroized());
                if (!TextUtils.isEmpty(couldUseInfo.getAreaId()))
                    jsonObject.put("areaId", couldUseInfo.getAreaId());
                if (!TextUtils.isEmpty(couldUseInfo.getBuyerSelDeptId()))
                    jsonObject.put("buyerSelDeptId", couldUseInfo.getBuyerSelDeptId());
                if (!TextUtils.isEmpty(couldUseInfo.getBuyerSelNtCno()))
                    jsonObject.put("buyerSelNtCno", couldUseInfo.getBuyerSelNtCno());
                if (!TextUtils.isEmpty(couldUseInfo.getAreaName()))
                    jsonObject.put("areaName", couldUseInfo.getAreaName());
                if (!TextUtils.isEmpty(couldUseInfo.getSdkVersion()))
                    jsonObject.put("sdkVersion", couldUseInfo.getSdkVersion());
                if (!TextUtils.isEmpty(couldUseInfo.getSuorce()))
                    jsonObject.put("source", couldUseInfo.getSuorce());

            }
        }
        // state is never set here, so the bean keeps its default for that field.
        callbackBean.data = jsonObject;
        // The whole bean is serialized with fastjson, and the info sits under its data field.
        callBackFunction.onCallBack(JSON.toJSONString(callbackBean));
    }

    @Override
    public void updateInfo(String msg) {
        // The toast uses the app-wide context from AppInstanceUtils, not mActivity.
        MyToast.show(AppInstanceUtils.INSTANCE, msg);
    }
}

/*
 * Bridge handler for VPN actions from the web page. The constructor creates an EAVpnManager, sets
 * this handler as its delegate and starts the VPN module. Login, logout and captcha requests are
 * posted to the handler from bridgeHandlerParam. Their JS callbacks are parked in maps keyed by
 * API name until the delegate methods vpnCallback and vpnRndCodeCallback answer every parked
 * callback and clear the map. queryVpnStatus and netEvn answer directly, using 12 for online and
 * 13 otherwise. reloginCallback pushes an onVpnStatusChange event to the page.
 */
package com.calrezo.commonframework.handler;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyvirel.baseframework.jsbridge.bean.JSCallbackBean;
import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.model.VpnLoginParam;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;
import com.calrezo.commonframework.vpn.EAVpnManager;
import com.garsadex.ssl.IConstants;
import com.garsadex.ssl.GarsadexAuthManager;

import io.reactivex.observers.DefaultObserver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VpnHandler implements BridgeHandler, EAVpnManager.IVpnDelegateCallBack {
    public static final String HANDLER_NAME = "vpnHandler";

    /**
     * These names are also used as map keys, so each pending request type holds at most one
     * callback.
     */
    private final String VPN_LOGIN = "vpnlogin";
    private final String QUERY_VPNSTATUS = "queryVpnStatus";
    private final String VPN_LOGOUT = "vpnlogout";
    private final String VPN_GET_RNDCODE = "vpnGetRndCode";
    private final String ON_VPNSTATUS_CHANGE = "onVpnStatusChange";
    private final String NET_EVN_CALLBACK = "netEvn";

    private EAVpnManager manager;

    private Activity activity;

    /**
     * Supplies the Android handler that the work is posted to and the web view presenter used to
     * push status events.
     */
    private BridgeHandlerParam bridgeHandlerParam;


    public VpnHandler(final BridgeHandlerParam bridgeHandlerParam, Activity activity) {
        this.bridgeHandlerParam = bridgeHandlerParam;
        this.activity = activity;
        // The delegate is set before the module starts, so any delegate call made during
        // initialisation reaches this handler.
        manager = new EAVpnManager();
        manager.setDelegate(this);
        manager.initVpnModule(activity);
    }


    public EAVpnManager getManager() {
        return manager;
    }

    /**
     * 请求登陆vpn
     */
    private final ConcurrentHashMap<String, CallBackFunction> loginMap = new ConcurrentHashMap<>();

    /**
     * Only the vpnGetRndCode key is ever stored here.
     */
    private final ConcurrentHashMap<String, CallBackFunction> rndCodeMap = new ConcurrentHashMap<>();


    @Override
    public void handle(final String data, final CallBackFunction callBackFunction) {
        final BridgeHandlerParserModel bridgeHandlerParserModel = BridgeHandlerParser.convert(data);
        // An unparseable request returns without answering the page.
        if (bridgeHandlerParserModel == null)
            return;
        final String apiName = bridgeHandlerParserModel.getApiName();

        if (TextUtils.equals(apiName, VPN_LOGIN)) {
            final VpnLoginParam params = bridgeHandlerParserModel.convertParamsObj(VpnLoginParam.class);
            // A login without params is dropped without a reply.
            if (params == null)
                return;

            bridgeHandlerParam.getHandler().post(new Runnable() {
                @Override
                public void run() {

                    // The callback is stored before the login starts, on the same posted task, so
                    // the result callback can find it.
                    loginMap.put(apiName, callBackFunction);

                    manager.doVpnLoginByAccount(params);
                }
            });

        } else if (TextUtils.equals(apiName, QUERY_VPNSTATUS)) {

            // Status is read on the calling thread when the request arrives, not later when the
            // posted task runs.
            int status = GarsadexAuthManager.getInstance().queryStatus() == IConstants.VPNStatus.VPNONLINE ? 12 : 13;

            if (callBackFunction != null) {

                bridgeHandlerParam.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = new JSONObject();
                        JSCallbackBean<JSONObject> callbackBean = new JSCallbackBean<>();
                        jsonObject.put("vpnstatus", status);
                        jsonObject.put("message", "");
                        callbackBean.data = jsonObject;
                        callbackBean.state = 0;

                        // Each query answers its own callback, so queries made before this task ran
                        // each get one answer.
                        callBackFunction.onCallBack(JSON.toJSONString(callbackBean));
                    }
                });
            }

        } else if (TextUtils.equals(apiName, VPN_LOGOUT)) {

            bridgeHandlerParam.getHandler().post(new Runnable() {
                @Override
                public void run() {

                    // Logout shares loginMap, so its result comes back through vpnCallback under
                    // the key vpnlogout.
                    loginMap.put(apiName, callBackFunction);
                    GarsadexAuthManager sfAuth = GarsadexAuthManager.getInstance();
                    sfAuth.vpnLogout();
                }
            });

        } else if (TextUtils.equals(apiName, VPN_GET_RNDCODE)) {

            bridgeHandlerParam.getHandler().post(new Runnable() {
                @Override
                public void run() {

                    rndCodeMap.put(apiName, callBackFunction);
                    GarsadexAuthManager sfAuth = GarsadexAuthManager.getInstance();
                    sfAuth.reacquireRandCode();
                }
            });

        } else if (TextUtils.equals(apiName, NET_EVN_CALLBACK)) {
            // The params are only checked for null, and none of their fields is used. The probe
            // always targets the fixed EAVpnManager address, port and timeout.
            final VpnLoginParam params = bridgeHandlerParserModel.convertParamsObj(VpnLoginParam.class);
            if (params == null) return;

            // 本地网络判断
            NetStatusHandler.checkNetStatus(EAVpnManager.NET_IP, EAVpnManager.NET_PORT, EAVpnManager.TIME_OUT).subscribe(new DefaultObserver<JSONObject>() {
                // The probe's JSON is passed on as it is, with state 0.
                @Override
                public void onNext(JSONObject jsonObject) {

                    JSCallbackBean<JSONObject> callbackBean = new JSCallbackBean<>();
                    callbackBean.data = jsonObject;
                    callbackBean.state = 0;

                    callBackFunction.onCallBack(JSON.toJSONString(callbackBean));
                }

                @Override
                public void onError(Throwable e) {
                    // A failed probe is answered as unreachable (evn 0) with the VPN status
                    // queried again, so the page still gets one reply.
                    localErrorNetStatus(callBackFunction);
                }

                @Override
                public void onComplete() {

                }
            });
        }
    }

    /**
     * Builds the fallback reply in the same shape as NetStatusHandler's result, with evn forced to
     * 0.
     */
    private void localErrorNetStatus(CallBackFunction callBackFunction) {
        JSONObject jsonObject = new JSONObject();
        JSCallbackBean<JSONObject> callbackBean = new JSCallbackBean<>();
        jsonObject.put("evn", 0);

        GarsadexAuthManager sfAuth = GarsadexAuthManager.getInstance();
        int status = sfAuth.queryStatus() == IConstants.VPNStatus.VPNONLINE ? 12 : 13;
        jsonObject.put("vpnstatus", status);

        callbackBean.data = jsonObject;
        callbackBean.state = 0;

        callBackFunction.onCallBack(JSON.toJSONString(callbackBean));
    }

    /**
     * 登陆结果
     *
     * @param vpnResult   结果码
     * @param authType    认证类型
     * @param retDescribe 结果描述
     */
    @Override
    public void vpnCallback(int vpnResult, int authType, String retDescribe) {
        // Every pending callback, for login and logout alike, gets the same result payload.
        for (Map.Entry<String, CallBackFunction> entry : loginMap.entrySet()) {
            CallBackFunction bridgeCallback = entry.getValue();

            if (bridgeCallback != null) {

                JSONObject jsonObject = new JSONObject();
                JSCallbackBean<JSONObject> callbackBean = new JSCallbackBean<>();
                jsonObject.put("vpnResult", vpnResult);
                jsonObject.put("authType", authType);
                jsonObject.put("message", retDescribe);
                callbackBean.data = jsonObject;
                callbackBean.state = 0;
                bridgeCallback.onCallBack(JSON.toJSONString(callbackBean));
            }
        }

        // After clearing, later results have no one to answer until a new request parks a
        // callback.
        loginMap.clear();
    }

    /**
     * 注销重新登陆
     *
     * @param result
     */
    @Override
    public void reloginCallback(int status, int result, String message) {

        // Without bridge params the status change is dropped.
        if (bridgeHandlerParam != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("apiName", ON_VPNSTATUS_CHANGE);
            JSONObject paramsJsonObject = new JSONObject();
            paramsJsonObject.put("vpnstatus", status);
            paramsJsonObject.put("result", result);
            jsonObject.put("params", paramsJsonObject);
            // Pushed to the page as apiName onVpnStatusChange under the handler name
            // vpnStatusHandler, with the new status and result in params.
            bridgeHandlerParam.getWebViewPresenter().send(jsonObject, new CallBackFunction() {
                @Override
                public void onCallBack(String response) {

                    com.alibaba.fastjson.JSONObject resultJsonObject = JSON.parseObject(response);

                    if (resultJsonObject != null) {
                        resultJsonObject.getIntValue("state");
                    }
                }
            }, "vpnStatusHandler");
        }
    }


    /**
     * 获取图形验证码回调
     *
     * @param bytes
     */
    @Override
    public void vpnRndCodeCallback(byte[] bytes) {
        // An image that arrives with no pending request is discarded.
        if (!rndCodeMap.isEmpty()) {
            JSONObject jsonObject = new JSONObject();
            JSCallbackBean<JSONObject> callbackBean = new JSCallbackBean<>();
            // Wrapped as a JPEG data URL. Base64.DEFAULT inserts line breaks into long output.
            jsonObject.put("image", "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.DEFAULT));
            callbackBean.data = jsonObject;
            callbackBean.state = 0;
            // The map holds only the VPN_GET_RNDCODE key, so when it is not empty this lookup
            // finds the pending callback.
            rndCodeMap.get(VPN_GET_RNDCODE).onCallBack(JSON.toJSONString(callbackBean));
            rndCodeMap.clear();
        }
    }
}

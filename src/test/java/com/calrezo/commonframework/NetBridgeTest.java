/*
 * Tests the JavaScript bridge by posting JSON messages into BridgeWebView's JavaScript interface
 * and reading the last script the web view evaluated. The static helpers post, call and lastToPage
 * are also used by NetBackendTest. One test sends login_result and getUserInfo to AppInfoHandler
 * and checks the stored token and the answer's layout; the other sends a call to the page and
 * checks that only the first answer reaches the callback.
 */
package com.calrezo.commonframework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.os.Looper;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;
import com.calrezo.commonframework.handler.AppInfoHandler;
import com.calrezo.commonframework.handler.model.CouldUseInfo;
import com.cyvirel.baseframework.common.utils.SharePreferenceUtils;
import com.cyvirel.baseframework.jsbridge.presenter.WebViewPresenter;
import com.cyvirel.baseframework.jsbridge.view.BridgeWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import java.util.ArrayList;
import java.util.List;

/** AppInfoHandler through the page bridge; the bridge's answer and reverse-call rules. */
@RunWith(RobolectricTestRunner.class)
public class NetBridgeTest {

    /** Posts a page message through the WebView's one JavaScript entry and runs the main thread. */
    static void post(BridgeWebView webView, String message) {
        ((WebViewPresenter) shadowOf(webView).getJavascriptInterface(BridgeWebView.JS_INTERFACE)).postMessage(message);
        // Idling the main looper lets handler work posted from the interface call run before the
        // caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a call message, e.g. call("h","x","{}","c") gives
     * {"handlerName":"h","callbackId":"c","data":{"apiName":"x","params":{}}}; params goes in as
     * raw text, so it must already be JSON.
     */
    static String call(String handler, String apiName, String params, String callbackId) {
        return "{\"handlerName\":\"" + handler + "\",\"callbackId\":\"" + callbackId
                + "\",\"data\":{\"apiName\":\"" + apiName + "\",\"params\":" + params + "}}";
    }

    /** The message the page was last handed through window.EABridgeReceive(...). */
    static JSONObject lastToPage(BridgeWebView webView) {
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith(WebViewPresenter.JS_RECEIVE + "("));
        // The object is cut out between the first "(" and the last ")", so a script of JS_RECEIVE
        // plus ({"responseId":"cb1"}) gives that object.
        return JSON.parseObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    @Test
    public void appInfoHandlerStoresTheTokenAndAnswersUserInfo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BridgeWebView webView = new BridgeWebView(activity);
        CouldUseInfo info = new CouldUseInfo();
        info.setAreaId("A1");
        info.setSuorce("src");
        // The supplier's areaId and the value set with setSuorce appear in the answer as areaId
        // and source.
        webView.getWebViewPresenter().registerHandler(AppInfoHandler.HANDLER_NAME, new AppInfoHandler(activity, () -> info));

        post(webView, call(AppInfoHandler.HANDLER_NAME, "login_result", "{\"token\":\"tk\"}", "cb0"));
        // login_result stores the token both in shared preferences and in LocalInfoControlCenter.
        assertEquals("tk", SharePreferenceUtils.getString(activity, "token"));
        assertEquals("tk", LocalInfoControlCenter.INSTANCES.getToken());

        post(webView, call(AppInfoHandler.HANDLER_NAME, "getUserInfo", "{}", "cb1"));
        JSONObject answer = lastToPage(webView);
        assertEquals("cb1", answer.getString("responseId"));
        // responseData is itself a JSON string, so it is parsed a second time.
        JSONObject bean = JSON.parseObject(answer.getString("responseData"));
        assertEquals(0, bean.getIntValue("state"));
        JSONObject data = bean.getJSONObject("data");
        assertEquals("tk", data.getString("token"));
        assertEquals("移动办公", data.getString("appname"));
        assertEquals("1.0", data.getString("version"));
        // phone is present as an empty string, while the unset areaName is left out of data
        // altogether.
        assertEquals("", data.getString("phone"));
        assertEquals("A1", data.getString("areaId"));
        assertEquals("src", data.getString("source"));
        assertFalse(data.containsKey("areaName"));

        // login_result (cb0 above), an unknown apiName and an unknown handler get no answer
        post(webView, call(AppInfoHandler.HANDLER_NAME, "nothing", "{}", "cb2"));
        post(webView, call("noSuchHandler", "getUserInfo", "{}", "cb3"));
        // The last script is still the cb1 answer, which shows that neither call evaluated
        // anything new.
        assertEquals("cb1", lastToPage(webView).getString("responseId"));
    }

    @Test
    public void sendCallsThePageAndItsAnswerReachesTheCallback() {
        BridgeWebView webView = new BridgeWebView(Robolectric.buildActivity(Activity.class).setup().get());
        List<String> answers = new ArrayList<>();
        JSONObject data = new JSONObject();
        data.put("apiName", "onVpnStatusChange");
        // send takes the data, the callback for the page's answer and the page handler's name; the
        // outgoing call carries a callbackId the answer must echo.
        webView.getWebViewPresenter().send(data, answers::add, "vpnStatusHandler");
        JSONObject call = lastToPage(webView);
        assertEquals("vpnStatusHandler", call.getString("handlerName"));
        assertEquals("onVpnStatusChange", JSON.parseObject(call.getString("data")).getString("apiName"));

        // The page answers by sending the callbackId back as responseId.
        post(webView, "{\"responseId\":\"" + call.getString("callbackId") + "\",\"responseData\":\"ok\"}");
        post(webView, "{\"responseId\":\"" + call.getString("callbackId") + "\",\"responseData\":\"again\"}");
        // The repeated answer with the same id is not delivered, so the callback receives only
        // "ok".
        assertEquals(List.of("ok"), answers);
    }
}

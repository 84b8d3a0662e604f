/*
 * Drives VpnHandler through a BridgeWebView the way the page does: calls are posted to the view's
 * JavaScript interface, and every script the view evaluates is parsed and kept in order in toPage.
 * Answers are matched by responseId, while status events are matched by handler name, waiting
 * through VpnTests.await until a matching message exists. The tests cover login with password and
 * random code, status queries, netEvn with the tunnel up and with it down (the latter probing
 * EAVpnManager.NET_IP and NET_PORT), unparseable params, and a check that two pending calls get
 * one answer each.
 */
package com.calrezo.commonframework.handler;

import static com.garsadex.ssl.l3vpn.service.VpnTests.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.handler.model.BridgeHandlerParam;
import com.calrezo.commonframework.vpn.EAVpnManager;
import com.cyvirel.baseframework.jsbridge.presenter.WebViewPresenter;
import com.cyvirel.baseframework.jsbridge.view.BridgeWebView;
import com.garsadex.ssl.l3vpn.service.VpnTests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** VpnHandler on the page bridge, on the SDK stand-in; netEvn through NetStatusHandler. */
@RunWith(RobolectricTestRunner.class)
public class VpnHandlerTest {
    /**
     * Every message handed to the page, parsed, in the order the scripts were evaluated; it grows
     * for the whole test and is only searched.
     */
    private final List<JSONObject> toPage = new ArrayList<>();
    private Activity activity;
    private BridgeWebView webView;
    private int ids;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        VpnTests.serveTimeQry(activity.getApplication());
        // Overriding evaluateJavascript records each script while still running it normally.
        webView = new BridgeWebView(activity) { // every script the page is handed, in order
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                super.evaluateJavascript(script, callback);
                toPage.add(JSON.parseObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'))));
            }
        };
        WebViewPresenter presenter = webView.getWebViewPresenter();
        presenter.registerHandler(VpnHandler.HANDLER_NAME, new VpnHandler(
                new BridgeHandlerParam(new Handler(Looper.getMainLooper()), presenter, activity), activity));
    }

    /** Posts a call to vpnHandler as the page does; returns its callbackId. */
    private String send(String apiName, String params) {
        String id = "cb" + (++ids);
        ((WebViewPresenter) shadowOf(webView).getJavascriptInterface(BridgeWebView.JS_INTERFACE)).postMessage(
                "{\"handlerName\":\"vpnHandler\",\"callbackId\":\"" + id + "\",\"data\":{\"apiName\":\"" + apiName
                        + "\",\"params\":" + params + "}}");
        return id;
    }

    /** The first message to the page for which test holds, once there is one. */
    private JSONObject toPage(Predicate<JSONObject> test) throws InterruptedException {
        await(() -> toPage.stream().anyMatch(test));
        // Returns the first match in recorded order, not the newest.
        return toPage.stream().filter(test).findFirst().get();
    }

    /** The data of the answer to callbackId id. */
    private JSONObject answer(String id) throws InterruptedException {
        return JSON.parseObject(toPage(m -> id.equals(m.getString("responseId"))).getString("responseData")).getJSONObject("data");
    }

    private JSONObject call(String apiName, String params) throws InterruptedException {
        return answer(send(apiName, params));
    }

    /**
     * Joins the values under the keys with spaces, writing "null" for a missing key; for example
     * vpnstatus 12 and evn 1 give "12 1".
     */
    private static String text(JSONObject data, String... keys) {
        return Arrays.stream(keys).map(k -> String.valueOf(data.get(k))).collect(Collectors.joining(" "));
    }

    @Test
    public void loginWordCheckStatusAndLogoutThroughThePage() throws Exception {
        ShadowVpnService.setPrepareResult(null); // consent given
        // A wrong password answers vpnResult -1; the right one answers -2, after which a
        // random-code image is fetched as a base64 JPEG data URL.
        assertEquals(-1, call("vpnlogin", "{\"username\":\"zhangsan\",\"userpassword\":\"bad\"}").getIntValue("vpnResult"));
        assertEquals(-2, call("vpnlogin", "{\"username\":\"zhangsan\",\"userpassword\":\"Vpn@2019\"}").getIntValue("vpnResult"));
        assertTrue(call("vpnGetRndCode", "{}").getString("image").startsWith("data:image/jpeg;base64,"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Gateway");
        // The random code is the last "Gateway" log line with its "rand code: " prefix removed;
        // this login is answered after the tunnel is started.
        String login = send("vpnlogin", "{\"randcode\":\"" + logs.get(logs.size() - 1).msg.replace("rand code: ", "") + "\"}");
        VpnTests.startTunnel(activity.getApplication());
        assertEquals("1 100 登录成功", text(answer(login), "vpnResult", "authType", "message"));
        // With the tunnel up, netEvn reports vpnstatus 12 and evn 1.
        assertEquals("12 1", text(call("netEvn", "{}"), "vpnstatus", "evn"));

        // unparseable params get no answer; a later call is answered
        String[] bad = {send("vpnlogin", "{\"netport\":\"x\"}"), send("netEvn", "{\"netport\":\"x\"}")};
        // This query is answered after the two bad calls, and the check below shows neither bad
        // call was ever answered.
        assertEquals(12, call("queryVpnStatus", "{}").getIntValue("vpnstatus"));
        assertTrue(toPage.stream().noneMatch(m -> bad[0].equals(m.getString("responseId")) || bad[1].equals(m.getString("responseId"))));

        // Logout answers -1, and the page also receives a vpnStatusHandler event onVpnStatusChange
        // with vpnstatus 13, which a later query confirms.
        assertEquals("-1 已注销", text(call("vpnlogout", "{}"), "vpnResult", "message"));
        JSONObject event = JSON.parseObject(toPage(m -> "vpnStatusHandler".equals(m.getString("handlerName"))).getString("data"));
        assertEquals("onVpnStatusChange 13", event.getString("apiName") + " " + event.getJSONObject("params").get("vpnstatus"));
        assertEquals(13, call("queryVpnStatus", "{}").getIntValue("vpnstatus"));
        assertAnsweredOnceEach("queryVpnStatus");
    }

    /** Two calls made before either is answered get one answer each. */
    private void assertAnsweredOnceEach(String apiName) throws InterruptedException {
        // Both calls are sent before either answer is awaited.
        String first = send(apiName, "{}"), second = send(apiName, "{}");
        answer(first);
        answer(second);
        // Runs any remaining main-looper work before counting, so a duplicate answer would be
        // counted too.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, toPage.stream().filter(m -> first.equals(m.getString("responseId")) || second.equals(m.getString("responseId"))).count());
    }

    @Test
    public void netEvnOfflineProbesTheConfiguredHost() throws Exception {
        // A loopback server on a free port with a backlog of 1, so the probe has a host that
        // accepts connections.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        EAVpnManager.NET_IP = "127.0.0.1"; // as ConfigPropertiesModel sets them from the config
        EAVpnManager.NET_PORT = server.getLocalPort();
        // With the VPN logged out (vpnstatus 13), evn is 1 while the probed host accepts
        // connections and 0 once the server is closed.
        assertEquals("13 1", text(call("netEvn", "{}"), "vpnstatus", "evn"));
        server.close();
        assertEquals("13 0", text(call("netEvn", "{}"), "vpnstatus", "evn"));
        assertAnsweredOnceEach("netEvn");
    }
}

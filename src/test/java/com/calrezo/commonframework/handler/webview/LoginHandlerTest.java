/*
 * Robolectric tests that drive LoginHandler the way a page does: a JSON message is posted into the
 * WebViewPresenter of a BridgeWebView and the main looper is idled. Each test then checks the
 * saved token, the push binding recorded by BackendServer, the sticky UpdateEvent,
 * HeaderInterceptor.env and the activity that was started. setUp sends both the JVM HTTP proxy
 * properties and the HTTP host key to a BackendServer on a local port, and resets the static
 * singletons the handler reads. tearDown clears the proxy properties, PushUtils.CID and
 * HeaderInterceptor.env and stops the server, so static state does not carry from one test into
 * the next.
 */
package com.calrezo.commonframework.handler.webview;

import static com.garsadex.ssl.l3vpn.service.VpnTests.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import backend.BackendServer;
import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;
import com.calrezo.commonframework.common.http.UrlBuilder;
import com.calrezo.commonframework.common.updateManager.AutoUpdateManager;
import com.calrezo.commonframework.common.updateManager.UpdateEvent;
import com.calrezo.commonframework.net.HeaderInterceptor;
import com.calrezo.commonframework.push.untils.PushUtils;
import com.calrezo.commonframework.vpn.EAVpnManager;
import com.cyvirel.baseframework.common.ApiConstants;
import com.cyvirel.baseframework.common.utils.ActivityManager;
import com.cyvirel.baseframework.common.utils.AppInstanceUtils;
import com.cyvirel.baseframework.common.utils.SharePreferenceUtils;
import com.cyvirel.baseframework.jsbridge.presenter.WebViewPresenter;
import com.cyvirel.baseframework.jsbridge.view.BridgeWebView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;

/** LoginHandler through the page bridge, on the backend stand-in (reached as the HTTP proxy). */
@RunWith(RobolectricTestRunner.class)
public class LoginHandlerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private WebViewPresenter presenter;
    private BackendServer backend;

    @Before
    public void setUp() throws IOException {
        AppInstanceUtils.INSTANCE = app;
        // Registered before the activity is built so ActivityManager sees its lifecycle; tearDown
        // removes it again, which keeps registrations from piling up on the application object.
        app.registerActivityLifecycleCallbacks(ActivityManager.INSTANCE);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Port 0 is passed to the constructor, so every later URL takes the real port from
        // backend.port().
        backend = new BackendServer(0, new File("stubs/backend/backend.properties"));
        // Both the proxy properties and the host key point at the backend, so requests reach it
        // whichever address they use.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        UrlBuilder.update(ApiConstants.HOST_HTTP_KEY, "http://127.0.0.1:" + backend.port());
        presenter = new BridgeWebView(activity).getWebViewPresenter();
        // Registered under the same HANDLER_NAME that page() puts in its envelope; a different
        // name would leave the posted messages unrouted.
        presenter.registerHandler(LoginHandler.HANDLER_NAME, new LoginHandler());
        PushUtils.getIntance().setClientId("cid1");
        LocalInfoControlCenter.INSTANCES.setToken(null);
        // Reset together with the sticky events so the UpdateEvent awaited by the first test comes
        // from that login and not from an earlier test.
        AutoUpdateManager.isShow = false;
        EventBus.getDefault().removeAllStickyEvents();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        app.unregisterActivityLifecycleCallbacks(ActivityManager.INSTANCE);
        PushUtils.CID = null;
        HeaderInterceptor.env = 0;
        backend.stop();
    }

    /** Posts data to the handler as the page does. */
    private void page(String data) {
        // data is spliced in as raw JSON text, so a caller passes an object literal or a quoted
        // JSON string such as "\"not json\""; the idle runs the main-thread work the handler
        // posts, so effects can be asserted right after.
        presenter.postMessage("{\"handlerName\":\"" + LoginHandler.HANDLER_NAME + "\",\"data\":" + data + "}");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginStoresTokenBindsPushAndChecksUpdateThenLogoutUnbinds() throws Exception {
        page("{\"apiName\":\"setLoginInfo\",\"params\":{\"accessToken\":\"tokA\"}}");
        assertEquals("tokA", SharePreferenceUtils.getString(app, "token"));
        assertEquals("tokA", LocalInfoControlCenter.INSTANCES.getToken());
        // The bind happens on the backend, so the test waits until boundClients maps tokA to the
        // client id set in setUp.
        await(() -> "cid1".equals(backend.boundClients.get("tokA")));
        await(() -> EventBus.getDefault().getStickyEvent(UpdateEvent.class) != null);
        page("{\"apiName\":\"setLoginoutInfo\"}");
        // Logout leaves an empty string, not null, in both the preferences and
        // LocalInfoControlCenter.
        assertEquals("", SharePreferenceUtils.getString(app, "token"));
        assertEquals("", LocalInfoControlCenter.INSTANCES.getToken());
        await(() -> backend.boundClients.isEmpty());
    }

    @Test
    public void switchEnvOpensHomeWithTheEnvLoginPage() throws Exception {
        // Flat key/value pairs for environment 1; the VPN entries repeat EAVpnManager's current
        // values so switching does not change them.
        String[] config = {"host", "http://127.0.0.1:" + backend.port(), "loginPageUrl", "http://h5.env1.test/#/login",
                "vpnhost", EAVpnManager.VPN_IP, "vpnport", EAVpnManager.VPN_PORT, "netip", EAVpnManager.NET_IP,
                "netport", "" + EAVpnManager.NET_PORT, "timeout", "" + EAVpnManager.TIME_OUT}; // VPN settings kept
        // Steps by two, so the array must have even length; each pair becomes backend property
        // config.1.<key>.
        for (int i = 0; i < config.length; i += 2) {
            backend.data.setProperty("config.1." + config[i], config[i + 1]);
        }
        page("{\"apiName\":\"switchEnv\",\"params\":{\"env\":1}}");
        assertEquals(1, HeaderInterceptor.env);
        // The switch closes the current activity and opens the home with the login page of env 1
        // as its "url" extra.
        await(activity::isFinishing);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.cyvirel.activity.WebCloudHomeActivity", intent.getAction());
        assertEquals("http://h5.env1.test/#/login", intent.getStringExtra("url"));
    }

    @Test
    public void unknownApiBadDataAndUnknownEnvChangeNothing() throws Exception {
        page("{\"apiName\":\"deleteAll\",\"params\":{\"accessToken\":\"tokB\"}}");
        page("\"not json\"");
        assertEquals("", SharePreferenceUtils.getString(app, "token"));
        page("{\"apiName\":\"switchEnv\",\"params\":{\"env\":7}}");
        // Gives any asynchronous work started by env 7 time to run, then idles, so the assertions
        // below would catch a late finish or start.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}

/*
 * Drives network features against a local BackendServer whose answers come from a properties file:
 * the config request, AutoUpdateManager's version checks, CloudUpdateManager's check and
 * AppInfoHandler's upgrade call. Plain HTTP is routed to the server through proxy system
 * properties, and tests change backend.data between requests to steer its answers. Async results
 * land in results or in dialogs and toasts and are polled with await, which also runs the main
 * looper. Setup resets AutoUpdateManager.isShow; teardown stops the server, clears the proxy and
 * puts HeaderInterceptor.env back to 0.
 */
package com.calrezo.commonframework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.*;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import com.calrezo.commonframework.common.base.WebActivityWithNoBar;
import com.calrezo.commonframework.common.http.UrlBuilder;
import com.calrezo.commonframework.common.http.model.ConfigPropertiesEntity;
import com.calrezo.commonframework.common.http.model.ConfigPropertiesModel;
import com.calrezo.commonframework.common.updateManager.*;
import com.calrezo.commonframework.common.updateManager.cloudUpdate.CloudUpdateManager;
import com.calrezo.commonframework.common.updateManager.cloudUpdate.EsunnyUpgradeEntity;
import com.calrezo.commonframework.handler.AppInfoHandler;
import com.calrezo.commonframework.net.HeaderInterceptor;
import com.calrezo.commonframework.vpn.EAVpnManager;
import com.cyvirel.baseframework.jsbridge.view.BridgeWebView;
import com.cyvirel.mobileoa.web.webcloud.activity.WebCloudHomeActivity;
import com.ea.net.response.EADefaultSubscriber;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import backend.BackendServer;

/** The config, the version check, the cloud check and AppInfoHandler's upgrade call, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetBackendTest {
    /**
     * A new server is started for each test, so property changes do not carry over.
     */
    private BackendServer backend;
    /**
     * Filled by subscribers, receivers and callbacks; tests read only the first entry, so it is
     * cleared before each request.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the server take a free port, which port() reports back.
        backend = new BackendServer(0, new File("stubs/backend/backend.properties"));
        // The http.proxyHost and http.proxyPort properties send plain HTTP requests to the local
        // server whatever their host name, so test hosts such as api.webcloud.test reach it.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        // Cleared so that dialog state from an earlier test cannot block the checks here.
        AutoUpdateManager.isShow = false;
    }

    @After
    public void stopBackend() {
        backend.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // Reset because one test switches the environment to 7.
        HeaderInterceptor.env = 0;
    }

    /**
     * Polls up to 250 times with a 20 ms sleep, about 5 seconds, idling the main looper each round
     * so posted callbacks run; the final assert fails the test on timeout.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Accepts only a showing dialog other than old; passing null accepts any showing dialog.
     */
    private Dialog awaitNewDialog(Dialog old) throws InterruptedException {
        await(() -> ShadowDialog.getLatestDialog() != old && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static TextView button(Dialog dialog, int index) {
        // Buttons are found by position in the box_dialog_buttons container; the tests use
        // positions 0 and 1.
        return (TextView) ((ViewGroup) dialog.findViewById(R.id.box_dialog_buttons)).getChildAt(index);
    }

    private static void click(Dialog dialog, int index) {
        button(dialog, index).performClick();
        // Idling after the click lets work posted by the click handler run before the next
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void requestConfig() throws InterruptedException {
        results.clear();
        // The first entry is either the entity or a "code:msg" string, so one assertion covers
        // both outcomes.
        ConfigPropertiesModel.doRequest().subscribe(new EADefaultSubscriber<ConfigPropertiesEntity>() {
            @Override
            public void onNext(ConfigPropertiesEntity entity) {
                results.add(entity);
            }

            @Override
            public void onError(int code, String msg) {
                results.add(code + ":" + msg);
            }
        });
        await(() -> !results.isEmpty());
    }

    @Test
    public void configSetsHostsAndVpnSettings() throws Exception {
        // The 0 in the key matches HeaderInterceptor.env, which is 0 at this point.
        backend.data.setProperty("config.0.netport", "8081");
        // Cleared first, so the later assertion shows that the config response set it.
        EAVpnManager.VPN_IP = "";
        requestConfig();
        assertEquals("http://api.webcloud.test", UrlBuilder.getHttpUrl());
        assertEquals("http://h5.webcloud.test/#/login", UrlBuilder.getWapUrl());
        assertEquals("127.0.0.1", EAVpnManager.NET_IP);
        assertEquals(8081, EAVpnManager.NET_PORT);
        assertEquals(3, EAVpnManager.TIME_OUT);
        assertEquals("https://vpn.example", EAVpnManager.VPN_IP);   // the VPN gateway stand-in
        assertEquals("443", EAVpnManager.VPN_PORT);

        // A port that is not a number leaves NET_PORT at the 8081 from the previous request.
        backend.data.setProperty("config.0.netport", "port");
        requestConfig();
        assertEquals(8081, EAVpnManager.NET_PORT);

        // With environment 7 the backend has no config, and the failure reaches onError with code
        // 404.
        HeaderInterceptor.env = 7;
        requestConfig();
        assertEquals("404:没有环境 7 的配置", results.get(0));
    }

    @Test
    public void pageUpgradeOffersTheForcedUpdate() throws Exception {
        // Version 1 equals the app's version code, as checked in NetAppUtilTest.
        backend.data.setProperty("app.mobileoa_webcloud.version", "1"); // the home's cloud check: nothing new
        ActivityController<WebCloudHomeActivity> home = Robolectric.buildActivity(WebCloudHomeActivity.class).setup();
        ActivityController<WebActivityWithNoBar> page = Robolectric.buildActivity(WebActivityWithNoBar.class,
                new Intent().putExtra(WebActivityWithNoBar.URL, "http://h5.webcloud.test/#/a")).setup();
        Activity activity = page.get();
        // The upgrade call enters through a bridge web view set up with NetBridgeTest's helpers,
        // as a page would send it.
        BridgeWebView webView = new BridgeWebView(activity);
        webView.getWebViewPresenter().registerHandler(AppInfoHandler.HANDLER_NAME, new AppInfoHandler(activity));
        NetBridgeTest.post(webView, NetBridgeTest.call(AppInfoHandler.HANDLER_NAME, "upgrade", "{}", "cb"));
        // A forced update shows its dialog with the backend's update text.
        Dialog dialog = awaitNewDialog(null);
        assertEquals("新版本修复了已知问题", ((TextView) dialog.findViewById(R.id.box_dialog_content)).getText().toString());

        // Button 0 cancels: a toast, then after about 600 ms both the home and the page screen are
        // finishing.
        click(dialog, 0);
        assertEquals("更新取消", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(home.get().isFinishing() && activity.isFinishing()); // the app's screens close
        page.pause().stop().destroy();
        home.pause().stop().destroy();
        assertFalse(AutoUpdateManager.isShow);

        // A new activity gives the next dialog a screen to show on, since both earlier screens
        // were destroyed.
        Robolectric.buildActivity(Activity.class).setup();

        new AutoUpdateManager(true).checkUpdate();
        dialog = awaitNewDialog(dialog);
        // Button 1 starts the download; the install intent appears only after it has finished.
        click(dialog, 1);
        await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file at the intent's path holds the bytes the backend served for the APK URL.
        assertTrue(new String(Files.readAllBytes(new File(install.getData().getPath()).toPath())).startsWith("placeholder APK"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog ends at 100 and is dismissed.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
    }

    @Test
    public void noUpdateOptionalUpdateBusyAndServerError() throws Exception {
        // Kept alive so the optional update dialog has a screen to show on.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        AutoUpdateManager manager = new AutoUpdateManager(false);
        // A one-element array lets the lambda increment a counter.
        int[] callbacks = {0};
        manager.registerICallBackForAutoUpdate(() -> callbacks[0]++);
        // An upgrade version of 1 equals the current version, so the check ends in a toast and
        // calls the callback once.
        backend.data.setProperty("upgrade.version", "1");
        manager.checkUpdate();
        await(() -> "已是最新版本，无需升级".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, callbacks[0]);

        // Version 3 above a minimum of 0 gives an optional update; cancelling with button 0 calls
        // the callback a second time and clears isShow.
        backend.data.setProperty("upgrade.version", "3");
        backend.data.setProperty("upgrade.minVersion", "0");
        manager.checkUpdate();
        Dialog dialog = awaitNewDialog(null);
        assertEquals("暂不更新", button(dialog, 0).getText().toString());
        click(dialog, 0);
        assertEquals(2, callbacks[0]);
        assertFalse(AutoUpdateManager.isShow);

        // The socket listens but nothing ever answers, so the download started below stays busy
        // and a second check is refused with a toast. Closing the socket at the end of the block
        // makes the download fail.
        try (ServerSocket silent = new ServerSocket(0)) {
            UpdateAsyncTask task = (UpdateAsyncTask) AutoUpdateManagerUtil.INSTANCES.initUpdateAsyncTask().get();
            task.setUpdateHandler(new UpdateHandler(false));
            task.execute("http://127.0.0.1:" + silent.getLocalPort() + "/app.apk");
            manager.checkUpdate();
            assertEquals("已经在更新中了", ShadowToast.getTextOfLatestToast());
        }
        // The failed download clears the in-progress flag and shows a failure toast.
        await(() -> !AutoUpdateManagerUtil.INSTANCES.isDoUpdated());
        assertEquals("下载失败，请稍后重试", ShadowToast.getTextOfLatestToast());

        // Without a version the check still ends in the callback, the third one, and leaves isShow
        // false.
        backend.data.remove("upgrade.version");
        manager.checkUpdate();
        await(() -> callbacks[0] == 3);
        assertFalse(AutoUpdateManager.isShow);

        screen.destroy(); // no screen left to offer the optional update on
        // With no screen left, the optional handler shows nothing and isShow stays false.
        new OptionalAutoUpdateHandler(null, new UpdateBean()).onUpdate();
        assertFalse(AutoUpdateManager.isShow);
    }

    @Test
    public void cloudCheckBroadcastsANewVersionElseCallsBack() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A new version arrives as a broadcast, while the other outcome goes to the callback; both
        // feed results, so its first entry shows which path ran.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getSerializableExtra("extra_update_version"));
            }
        }, new IntentFilter("action_update_version"));
        // The callback is set on an instance, but checkUpdate is static, so it must be kept where
        // the static check can reach it.
        new CloudUpdateManager().setUpdateCallBack(results::add);
        CloudUpdateManager.checkUpdate();
        await(() -> !results.isEmpty());
        EsunnyUpgradeEntity entity = (EsunnyUpgradeEntity) results.get(0);
        // The backend's default app version is above 1, so the entity is broadcast with its mode,
        // text and download URL.
        assertEquals("2", entity.mode);
        assertEquals("云端新版本", entity.content);
        assertEquals("http://download.webcloud.test/download/webcloud.apk", entity.url);

        results.clear();
        // Version 1 matches the app, so the callback gets a string instead of a broadcast.
        backend.data.setProperty("app.mobileoa_webcloud.version", "1");
        CloudUpdateManager.checkUpdate();
        await(() -> !results.isEmpty());
        assertEquals("已是最新版本", results.get(0));
    }
}

/*
 * End-to-end tests of the app after its start: each test opens the app through AppStart.launch
 * against the shared BackendServer and drives the WebCloudHomeActivity it reaches. Page calls are
 * posted as JSON through the web view's JavaScript interface, and answers are read back from the
 * last evaluated JavaScript. Dialogs, toasts, started intents and the server's state are then
 * checked. AppStart's start and stop of the backend bracket the class. After each test the home is
 * destroyed and the backend data is reloaded from its properties file, so values a test changed go
 * back to the file's values.
 */
package com.cyvirel.mobileoa.web.webcloud;
import static com.cyvirel.mobileoa.web.webcloud.AppStart.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.Manifest;
import android.app.*;
import android.content.*;
import android.os.Looper;
import android.view.*;
import android.widget.TextView;
import com.alibaba.fastjson.*;
import com.calrezo.commonframework.common.base.WebActivityWithNoBar;
import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;
import com.calrezo.commonframework.common.externalimplementation.CommonImplControlCenter;
import com.calrezo.commonframework.common.updateManager.cloudUpdate.CloudUpdateManager;
import com.calrezo.commonframework.push.model.TargetCondition;
import com.calrezo.commonframework.push.untils.PushUtils;
import com.calrezo.commonframework.vpn.EAVpnManager;
import com.cyvirel.baseframework.jsbridge.presenter.WebViewPresenter;
import com.cyvirel.baseframework.jsbridge.view.BridgeWebView;
import com.cyvirel.mobileoa.web.webcloud.activity.WebCloudHomeActivity;
import com.cyvirel.mobileoa.web.webcloud.constants.ConfigDao;
import com.cyvirel.mobileoa.web.webcloud.fragment.WebFragment;
import com.cyvirel.mobileoa.web.webcloud.router.SoldOutMsgPushUtils;
import com.cyvirel.photo.PhotoFixtures;
import com.cyvirel.photo.utils.PhotoUtils;
import com.garsadex.ssl.l3vpn.service.VpnTests;
import com.igexin.b.a.b.a.a.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.*;

/** The app as its start joins it, against the backend stand-in (the start itself is AppStart). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Activity> controller;
    private WebCloudHomeActivity home;
    /**
     * Counts calls so each post gets a new callbackId: cb1, cb2 and so on.
     */
    private int ids;

    @BeforeClass
    public static void up() throws IOException {
        AppStart.startBackend();
    }

    @AfterClass
    public static void down() {
        AppStart.stopBackend();
    }

    @After
    public void tearDown() throws IOException {
        controller.pause().stop().destroy(); // off EventBus
        // Properties.load replaces the file's keys with their file values, undoing setProperty
        // calls on those keys.
        try (Reader reader = new InputStreamReader(new FileInputStream("stubs/backend/backend.properties"), StandardCharsets.UTF_8)) {
            AppStart.backend.data.load(reader);
        }
    }

    private void open(Intent intent) throws Exception {
        controller = AppStart.launch(intent);
        home = (WebCloudHomeActivity) controller.get();
    }

    private BridgeWebView web() {
        // Null until the home has added its WebFragment, for example while the config fetch has
        // failed.
        WebFragment fragment = (WebFragment) home.getSupportFragmentManager().findFragmentByTag(WebFragment.class.getName());
        return fragment == null ? null : fragment.getWebView();
    }

    /** Posts a page call through the bridge's one entry; returns its callbackId. */
    private String post(String handler, String apiName, String params) {
        // The envelope carries the callbackId the page's answer will echo as responseId.
        String id = "cb" + (++ids);
        ((WebViewPresenter) shadowOf(web()).getJavascriptInterface(BridgeWebView.JS_INTERFACE)).postMessage("{\"handlerName\":\""
                + handler + "\",\"callbackId\":\"" + id + "\",\"data\":{\"apiName\":\"" + apiName + "\",\"params\":" + params + "}}");
        return id;
    }

    /** The data of the page's answer to this call. */
    private JSONObject call(String handler, String apiName, String params) throws Exception {
        // Matching the quoted responseId, not just the id, keeps "cb1" from matching "cb10".
        String id = "\"responseId\":\"" + post(handler, apiName, params) + "\"";
        assertTrue(await(() -> String.valueOf(shadowOf(web()).getLastEvaluatedJavascript()).contains(id)));
        String js = shadowOf(web()).getLastEvaluatedJavascript();
        // The script wraps JSON in a call, so the text between the first '(' and the last ')' is
        // parsed. Its responseData is a JSON string that is parsed again, and its "data" object is
        // returned.
        return JSON.parseObject(JSON.parseObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')'))).getString("responseData")).getJSONObject("data");
    }

    private Dialog dialog(String title) throws InterruptedException {
        // A one-element array lets the lambda keep the dialog it found; await gives up after 5 s
        // and assertTrue then fails.
        Dialog[] d = new Dialog[1];
        assertTrue(await(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].isShowing()
                && title.equals(((TextView) d[0].findViewById(R.id.box_dialog_title)).getText().toString())));
        return d[0];
    }

    /**
     * button is a child index inside box_dialog_buttons.
     */
    private static void click(Dialog dialog, int button) {
        ((ViewGroup) dialog.findViewById(R.id.box_dialog_buttons)).getChildAt(button).performClick();
    }

    @Test
    public void launcherFetchesTheConfigThenOpensHomeOnItsPageWithItsHandlers() throws Exception {
        AppStart.backend.data.setProperty("config.0.loginPageUrl", "http://own.webcloud.test/#/home");
        open(new Intent());
        String url = shadowOf(web()).getLastLoadedUrl();
        // The config's page is loaded with token and env added as query parameters.
        assertTrue(url, url.startsWith("http://own.webcloud.test/#/home?") && url.contains("token=") && url.contains("env="));
        Map<String, ?> handlers = ReflectionHelpers.getField(web().getWebViewPresenter(), "handlers");
        assertTrue(handlers.keySet().containsAll(Arrays.asList("vpnHandler", "appinfoHandler", "setLoginInfoHandler",
                "historygoHandler", "imageHandler", "payHandler")));
        controller.pause().stop().destroy();
        // Destroying the home removes its app-info and login handlers from the presenter.
        assertFalse(handlers.containsKey("appinfoHandler") || handlers.containsKey("setLoginInfoHandler"));

        // A "url" extra replaces the config page as the one the home loads.
        open(new Intent().putExtra("url", "http://h5.webcloud.test/#/orders"));
        assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith("http://h5.webcloud.test/#/orders?"));
    }

    @Test
    public void failedConfigShowsRequestAgainUntilAFetchSucceeds() throws Exception {
        // With the server down, the config fetch fails and the home shows requestAgain without a
        // web view; another click while still down changes nothing.
        AppStart.backend.stop();
        open(new Intent());
        View again = home.findViewById(R.id.requestAgain);
        assertTrue(again.isShown() && web() == null);
        again.performClick();
        await(() -> false);
        assertTrue(again.isShown() && web() == null);

        // A new server is started on a fresh port, and the next click succeeds and loads the
        // default login page.
        AppStart.startBackend();
        again.performClick();
        assertTrue(await(() -> !again.isShown() && web() != null));
        assertTrue(shadowOf(web()).getLastLoadedUrl().startsWith("http://h5.webcloud.test/#/login?"));
    }

    @Test
    public void backGoesBackThenExitsOnASecondPressWithinTwoSeconds() throws Exception {
        open(new Intent());
        // A cookie is set so the check at the end shows that exiting clears it to an empty string.
        ConfigDao.getInstance().setCookie("sid=1");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(web()).setCanGoBack(true);
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(web()).getGoBackInvocations());
        shadowOf(web()).setCanGoBack(false);

        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再按一次退出应用程序", ShadowToast.getTextOfLatestToast());
        // Idling two seconds ends the exit window, so the next press only shows the toast again
        // (count 2) instead of finishing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(home.isFinishing());
        // A press inside the window finishes the home.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(home.isFinishing());
        assertEquals("", app.getSharedPreferences(ConfigDao.FILE_NAME, 0).getString("cookie", null));
    }

    @Test
    public void newerCloudVersionAtOpenIsDownloadedAndInstalled() throws Exception {
        open(new Intent());
        Dialog update = dialog("发现新版本,建议更新");
        SharedPreferences dao = app.getSharedPreferences(ConfigDao.FILE_NAME, 0);
        assertEquals("http://download.webcloud.test/download/webcloud.apk 云端新版本 true", dao.getString("new_version_url", null) + " "
                + dao.getString("version_tips", null) + " " + dao.getBoolean("has_new_version", false));

        // Button 1 starts the download behind a ProgressDialog; when it finishes the home closes
        // and an install intent for the downloaded file is started.
        click(update, 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(await(home::isFinishing));
        assertEquals("下载完成", ShadowToast.getTextOfLatestToast());
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file handed to the installer must match the served APK byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/download/webcloud.apk").toPath()),
                Files.readAllBytes(new File(install.getData().getPath()).toPath()));
    }

    @Test
    public void forcedUpdateDownloadErrorToastsAndNoNewerVersionReachesAppInfoHandler() throws Exception {
        // Mode 1 selects the dialog whose title the test then waits for, and the URL points at a
        // file the server does not have.
        AppStart.backend.data.setProperty("app.mobileoa_webcloud.mode", "1");
        AppStart.backend.data.setProperty("app.mobileoa_webcloud.url", "http://download.webcloud.test/download/none.apk");
        open(new Intent());
        // A 404 only produces a toast; the home stays open.
        click(dialog("发现新版本,更新后使用"), 0);
        assertTrue(await(() -> "下载异常: HTTP 404".equals(ShadowToast.getTextOfLatestToast())));
        assertFalse(home.isFinishing());

        // With version 1 on the server, a manual check finds no newer version.
        AppStart.backend.data.setProperty("app.mobileoa_webcloud.version", "1");
        CloudUpdateManager.checkUpdate();
        assertTrue(await(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void foregroundPushReachesEachForwarderAndTheAppsOpensItsPage() throws Exception {
        open(new Intent());
        List<TargetCondition> heard = new ArrayList<>();
        // A forwarder added to the shared map hears each foreground push; it is removed before the
        // assertions so later tests do not carry it.
        CommonImplControlCenter.INSTANCE.getPushMsgForwardBuilderMap().put("test", (context, target) -> heard.add(target));
        LocalInfoControlCenter.INSTANCES.setToken("tok1");
        push("t1", SoldOutMsgPushUtils.MSG_CODE);
        push("t2", SoldOutMsgPushUtils.MAIN_CODE); // another code: no page
        CommonImplControlCenter.INSTANCE.getPushMsgForwardBuilderMap().remove("test");
        // Both codes reach the forwarder, but only MSG_CODE opens WebActivityWithNoBar on the host
        // URL for /order; nothing else is started.
        assertEquals(2, heard.size());
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(WebActivityWithNoBar.class.getName(), page.getComponent().getClassName());
        assertEquals(SoldOutMsgPushUtils.getHostUrl("/order"), page.getStringExtra(WebActivityWithNoBar.URL));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    private void push(String taskId, String code) {
        // Same double-escaped shape as PushTest's TARGET, with the code chosen by the caller.
        String payload = "{\"businessContentStr\":\"{\\\"code\\\":\\\"" + code + "\\\",\\\"url\\\":\\\"/order\\\"}\"}";
        new d(app).read(new k(taskId, "m", payload.getBytes(StandardCharsets.UTF_8)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pageCallsReachTheHomesHandlers() throws Exception {
        // Prepares the VPN SDK's time query and preset consent so the vpnlogin call can get an
        // answer.
        VpnTests.serveTimeQry(app);
        ShadowVpnService.setPrepareResult(null);
        open(new Intent());
        assertEquals("移动办公", call("appinfoHandler", "getUserInfo", "{}").getString("appname"));
        // The page calls below need the client id and VPN settings that the start fetches
        // asynchronously.
        assertTrue(await(() -> PushUtils.CID != null && EAVpnManager.VPN_IP != null)); // the start's push and config
        // A wrong password comes back as vpnResult -1 in the page's answer.
        assertEquals(-1, call("vpnHandler", "vpnlogin", "{\"username\":\"zhangsan\",\"userpassword\":\"bad\"}").getIntValue("vpnResult"));

        post("setLoginInfoHandler", "setLoginInfo", "{\"accessToken\":\"tk\"}");
        assertTrue(await(() -> PushUtils.CID.equals(AppStart.backend.boundClients.get("tk"))));
        post("setLoginInfoHandler", "setLoginoutInfo", "{}");
        assertTrue(await(() -> AppStart.backend.boundClients.isEmpty()));
                // Switching to env 0 reopens the home, and the intent resolves to
                // WebCloudHomeActivity with env 0's login page.
                post("setLoginInfoHandler", "switchEnv", "{\"env\":0}");
        assertTrue(await(home::isFinishing));
        Intent again = shadowOf(home).getNextStartedActivity();
        assertEquals("http://h5.webcloud.test/#/login", again.getStringExtra("url"));
        assertEquals(WebCloudHomeActivity.class.getName(), app.getPackageManager().resolveActivity(again, 0).activityInfo.name);
    }

    @Test
    public void imageFromThePageReturnsThroughTheHome() throws Exception {
        // Without this permission the album request would not go as far as the picker.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open(new Intent());
        String id = post("imageHandler", "album", "{}");
        // Gives the handler's delayed start of the picker time to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ShadowActivity.IntentForResult picker = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(PhotoUtils.PHOTO_CODE, picker.requestCode);
        // A cancelled result with no data leaves the page without an answer.
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_CANCELED, null); // no data: nothing
        String path = PhotoFixtures.image("pick", "a.jpg", 40, 40).getPath();
        shadowOf(home).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data",
                new ArrayList<>(Collections.singletonList(path))));
        String js = shadowOf(web()).getLastEvaluatedJavascript();
        // The image returns to the page as a JPEG data URI in the answer to this call's id.
        assertTrue(js, js.contains(id) && js.contains("data:image/jpeg;base64,"));
    }
}

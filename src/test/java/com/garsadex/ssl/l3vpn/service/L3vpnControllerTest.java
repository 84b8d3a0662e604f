/*
 * Tests the L3vpnController singleton with a Robolectric activity and a Handler that records each
 * message as "what/arg1/arg2", so the assertions compare ordered strings. init hands
 * GarsadexAuthForward a login result, made of a twfid plus login auth, conf and resource list XML,
 * and then calls initL3VPNService. The start, logout, permission and status tests build on that.
 * setUp registers a fresh activity and handler, sets global_host to vpn.example, which the cookie
 * checks use, and clears the isAbleWork flags.
 */
package com.garsadex.ssl.l3vpn.service;

import static com.garsadex.ssl.l3vpn.service.VpnTests.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;

import com.garsadex.ssl.easyapp.GarsadexAuthForward;
import com.garsadex.ssl.service.setting.ResourceManager;
import com.garsadex.ssl.service.setting.SettingManager;
import com.garsadex.ssl.service.setting.SystemConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** L3vpnController on the SDK stand-in, with a handler that records its messages. */
@RunWith(RobolectricTestRunner.class)
public class L3vpnControllerTest {
    /**
     * The smallest XML that passes: a LoginAuth element, a Conf with vpnline 1 and a resource list
     * holding one l3vpn Rc; tests break or change one part at a time.
     */
    private static final String AUTH = "<LoginAuth isolation=\"0\"/>", CONF = "<Conf vpnline=\"1\"/>",
            RC = "<Resource><Rc name=\"oa\" type=\"l3vpn\"/></Resource>";
    private final List<String> messages = new ArrayList<>();
    /**
     * The callback returns the result of add, which is true, so each message counts as handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> messages.add(m.what + "/" + m.arg1 + "/" + m.arg2));
    /**
     * One shared instance across tests; setUp registers it again each time.
     */
    private final L3vpnController controller = L3vpnController.getInstance();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        controller.register(activity, handler);
        SettingManager.getInstance().setGlobalValue("global_host", "vpn.example");
        SystemConfiguration.isAbleWork = ResourceManager.isAbleWork = false;
    }

    /**
     * The three XML values go under the "result.*.key" names of the login result map.
     */
    private boolean init(String twfid, String auth, String conf, String rc) {
        Map<String, String> result = new HashMap<>();
        result.put("result.loginAuth.key", auth);
        result.put("result.conf.key", conf);
        result.put("result.rclist.key", rc);
        GarsadexAuthForward.getInstance().setLoginResult(twfid, result, handler);
        return controller.initL3VPNService();
    }

    @Test
    public void initNeedsAllAndStopsAtFirstFailure() {
        // Initialisation stops at the first failing step: an empty twfid fails, a truncated auth
        // leaves the conf unparsed, and a null conf leaves the resources unparsed.
        assertFalse(init("", AUTH, CONF, RC));
        assertFalse(init("t1", "<LoginAuth", CONF, RC));
        assertFalse(SystemConfiguration.getInstance().isVpnLineEnable()); // conf not parsed
        assertFalse(init("t1", AUTH, null, RC));
        assertFalse(ResourceManager.getInstance().containL3vpnRc()); // resources not parsed
        // A full set succeeds, stores the twfid and sets the MOBILETWFID cookie for https plus
        // global_host.
        assertTrue(init("t2", AUTH, CONF, RC));
        assertEquals("t2", SettingManager.getInstance().get("twfid.twfid"));
        assertTrue(CookieManager.getInstance().getCookie("https://vpn.example").contains("MOBILETWFID=t2"));
    }

    @Test
    public void startWithConsentThenLogout() throws Exception {
        VpnTests.serveTimeQry(activity.getApplication());
        // prepare returns null, as when the user has already agreed to the VPN.
        ShadowVpnService.setPrepareResult(null);
        assertTrue(init("t3", AUTH, CONF, RC));
        assertTrue(controller.startVPNBusiness());
        Intent tunnel = VpnTests.startTunnel(activity.getApplication()).getIntent();
        assertEquals(LaunchMode.NET_TYPE_VPN.intValue(), tunnel.getIntExtra("vpnservice.launch.nettype", -1));
        assertEquals(LoginState.LOGIN_STATE_ONLINE.intValue(), tunnel.getIntExtra("vpnservice.launch.loginstate", -1));
        // Waits for the tunnel-OK message; by then the app holds one bound service connection.
        await(() -> messages.contains("2/2/100")); // tunnel OK
        assertEquals(1, shadowOf(activity.getApplication()).getBoundServiceConnections().size());

        // Set to false first, so the await below only passes once logout sets it back to true.
        SettingManager.getInstance().set("twfid.logout", false);
        controller.svpnLogout(LogoutTaskState.LogoutType.USER_LOGOUT);
        await(() -> Boolean.TRUE.equals(SettingManager.getInstance().get("twfid.logout")));
        // Logout clears the twfid to "", removes the cookie, clears all three isAbleWork flags and
        // unbinds the one connection.
        assertEquals("", SettingManager.getInstance().get("twfid.twfid"));
        assertNull(CookieManager.getInstance().getCookie("https://vpn.example"));
        assertFalse(SystemConfiguration.isAbleWork || ResourceManager.isAbleWork || SettingManager.isAbleWork);
        assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void permissionRevokedAfterQuitLogsOutTheRegisteredController() throws Exception {
        SettingManager.getInstance().set("twfid.logout", false);
        L3vpnController.quit();
        // The controller still logs out after quit, because the listener remains registered.
        controller.onPermissionRevoke(); // the tunnel tells its registered listener
        await(() -> Boolean.TRUE.equals(SettingManager.getInstance().get("twfid.logout")));
    }

    @Test
    public void withoutConsentAsksUnlessSingleInstance() throws Exception {
        // Without a null prepare result, startVPNBusiness still returns true but starts the
        // consent screen for result with request code 1.
        init("t4", AUTH, CONF, RC);
        assertTrue(controller.startVPNBusiness());
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0);
        info.launchMode = ActivityInfo.LAUNCH_SINGLE_INSTANCE;
        shadowOf(activity.getPackageManager()).addOrUpdateActivity(info);
        // With a single-instance launch mode it returns false and starts nothing.
        assertFalse(controller.startVPNBusiness());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void noL3vpnResourceSendsError() throws Exception {
        // vpnline 0 and no l3vpn resource: start fails and 2/-3/0 is sent.
        init("t5", AUTH, "<Conf vpnline=\"0\"/>", "<Resource><Rc name=\"mail\" type=\"web\"/></Resource>");
        assertFalse(controller.startVPNBusiness());
        await(() -> messages.contains("2/-3/0"));
    }

    @Test
    public void tunnelStatusMessages() throws Exception {
        // Set to false so the final check shows the status calls set it to true.
        SettingManager.getInstance().setGlobalValue("shutdown_state", false);
        controller.onVpnStatusChanged(VpnStatus.VPN_STATUS_CONNECTED, 0);
        for (int code : new int[] {31, 32, 35, 9, 12, 6}) {
            controller.onVpnStatusChanged(VpnStatus.VPN_STATUS_DISCONNECTED, code);
        }
        controller.onVpnStatusChanged(VpnStatus.VPN_STATUS_DISCONNECTED, 8);
        await(() -> messages.size() >= 6);
        messages.remove("9/1/0"); // the SDK's own note
        // After the first "9/1/0" is removed, the eight status calls leave exactly these six
        // messages, in this order.
        assertEquals(Arrays.asList("2/2/100", "2/-3/0", "2/-6/0", "6/0/0", "2/5/0", "2/-3/0"), messages);
        assertEquals(true, SettingManager.getInstance().getGlobalValue("shutdown_state"));
    }
}

/*
 * Tests EAVpnManager against the Garsadex VPN SDK and a gateway configured in stubs, calling it
 * the way VpnHandler does. The test is the manager's delegate and logs each callback as a string
 * in calls, which await polls. One test covers login from the VPN consent request through tunnel
 * start to logout. The other covers a wrong password, a required image code, a fresh code, and a
 * login with only the code, read from the "Gateway" log.
 */
package com.calrezo.commonframework.vpn;

import static com.garsadex.ssl.l3vpn.service.VpnTests.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.calrezo.commonframework.handler.model.VpnLoginParam;
import com.garsadex.ssl.GarsadexAuthManager;
import com.garsadex.ssl.IConstants;
import com.garsadex.ssl.l3vpn.service.VpnTests;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.List;

/** EAVpnManager on the SDK stand-in and its gateway (stubs/vpn-gateway.properties), called as VpnHandler does. */
@RunWith(RobolectricTestRunner.class)
public class EAVpnManagerTest implements EAVpnManager.IVpnDelegateCallBack {
    private final List<String> calls = new ArrayList<>();
    private final GarsadexAuthManager sdk = GarsadexAuthManager.getInstance();
    private Activity activity;
    private EAVpnManager manager;

    @Override
    public void vpnCallback(int vpnStatus, int errorCode, String msg) {
        // Recorded as "<status> <msg>", so awaits match a status together with the SDK's exact
        // message text.
        calls.add(vpnStatus + " " + msg);
    }

    @Override
    public void reloginCallback(int vpnStatus, int errorCode, String msg) {
        calls.add("status " + vpnStatus);
    }

    @Override
    public void vpnRndCodeCallback(byte[] bytes) {
        // Only whether image bytes arrived is recorded.
        calls.add("image " + (bytes.length > 0));
    }

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        VpnTests.serveTimeQry(activity.getApplication());
        manager = new EAVpnManager();
        manager.setDelegate(this);
        // initVpnModule runs after setDelegate, so callbacks raised during init already reach this
        // test.
        manager.initVpnModule(activity);
    }

    private void login(String user, String password, String randcode) {
        VpnLoginParam params = new VpnLoginParam();
        params.setUsername(user);
        params.setUserpassword(password);
        params.setRandcode(randcode);
        manager.doVpnLoginByAccount(params);
    }

    /**
     * Shared ending: the tunnel starts, a status-1 callback arrives, the SDK reports online; after
     * logout the relogin callback with status 13 and a -1 vpnCallback arrive and the SDK reports
     * offline.
     */
    private void tunnelComesUpAndLogoutGoesOffline() throws Exception {
        VpnTests.startTunnel(activity.getApplication());
        await(() -> calls.contains("1 登录成功"));
        assertEquals(IConstants.VPNStatus.VPNONLINE, sdk.queryStatus());
        sdk.vpnLogout();
        await(() -> calls.contains("status 13"));
        assertTrue(calls.contains("-1 已注销"));
        assertEquals(IConstants.VPNStatus.VPNOFFLINE, sdk.queryStatus());
    }

    @Test
    public void loginAsksConsentThenTunnelLogsIn() throws Exception {
        login("zhangsan", "Vpn@2019", null);
        // Without a preset prepare result, login first asks for VPN consent with request code 1.
        await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        // A null prepare result stands for consent already given; the result is then handed to the
        // manager as the host activity would.
        ShadowVpnService.setPrepareResult(null); // the user agreed
        manager.onActivityResult(1, Activity.RESULT_OK, null);
        tunnelComesUpAndLogoutGoesOffline();
    }

    @Test
    public void wrongPasswordThenWordCheckWithRandCode() throws Exception {
        // Consent is preset, so logins go straight to the gateway without a consent request.
        ShadowVpnService.setPrepareResult(null);
        login("zhangsan", "wrong", null);
        await(() -> calls.contains("-1 用户名或密码错误"));
        login("zhangsan", "Vpn@2019", null);
        await(() -> calls.contains("-2 请输入图形验证码") && calls.contains("image true"));
        calls.clear();
        // calls is cleared first so that "image true" can only come from this new request.
        sdk.reacquireRandCode();
        await(() -> calls.contains("image true"));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Gateway");
        // The newest "Gateway" log line holds the code after the prefix "rand code: "; username
        // and password are null because only the code is sent.
        login(null, null, logs.get(logs.size() - 1).msg.replace("rand code: ", ""));
        tunnelComesUpAndLogoutGoesOffline();
    }
}

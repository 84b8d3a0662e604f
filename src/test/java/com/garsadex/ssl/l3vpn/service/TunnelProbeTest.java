/*
 * Starts TunnelService with VPN net type and online login state extras and consent preset, then
 * checks DTGarsadexTunnelSocket.detectTunnel: true for vpn.example, false for other.example, and
 * false for vpn.example after the service is destroyed.
 */
package com.garsadex.ssl.l3vpn.service;

import static org.junit.Assert.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

/** The probe against the stand-in gateway's answer on this machine (garsadex.tunnel.ip). */
@RunWith(RobolectricTestRunner.class)
public class TunnelProbeTest {
    @Test
    public void probeIsUpOnlyForAZeroAnswer() {
        ShadowVpnService.setPrepareResult(null);
        Intent start = new Intent().putExtra("vpnservice.launch.nettype", LaunchMode.NET_TYPE_VPN.intValue())
                .putExtra("vpnservice.launch.loginstate", LoginState.LOGIN_STATE_ONLINE.intValue());
        // Flags 0 and start id 1.
        ServiceController<TunnelService> tunnel = Robolectric.buildService(TunnelService.class, start).create().startCommand(0, 1);
        assertTrue(DTGarsadexTunnelSocket.detectTunnel("vpn.example"));
        assertFalse(DTGarsadexTunnelSocket.detectTunnel("other.example")); // answered "1"
        tunnel.destroy();
        assertFalse(DTGarsadexTunnelSocket.detectTunnel("vpn.example")); // no answer within the timeout
    }
}

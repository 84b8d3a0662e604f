/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl.l3vpn.service;

import android.content.Intent;
import android.net.VpnService;

/**
 * The tunnel service. It opens no real tunnel: started with the launch extras and the user's consent
 * it reports the tunnel connected; it reports it down when it can't start or is destroyed.
 */
public class TunnelService extends VpnService {
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		VpnServiceManager manager = VpnServiceManager.getInstance();
		int netType = intent == null ? -1 : intent.getIntExtra("vpnservice.launch.nettype", -1);
		int loginState = intent == null ? -1 : intent.getIntExtra("vpnservice.launch.loginstate", -1);
		if (prepare(this) != null) {
			manager.onStatus(VpnStatus.VPN_STATUS_DISCONNECTED, 32); // consent withdrawn
		} else if ((netType != LaunchMode.NET_TYPE_VPN.intValue() && netType != LaunchMode.NET_TYPE_ISOLATION.intValue())
				|| manager.isShutDown()) {
			manager.onStatus(VpnStatus.VPN_STATUS_DISCONNECTED, 31);
		} else if (loginState != LoginState.LOGIN_STATE_ONLINE.intValue()) {
			manager.onStatus(VpnStatus.VPN_STATUS_DISCONNECTED, 12);
		} else {
			manager.onStatus(VpnStatus.VPN_STATUS_CONNECTED, 0);
			return START_NOT_STICKY;
		}
		stopSelf();
		return START_NOT_STICKY;
	}

	@Override
	public void onRevoke() {
		VpnServiceManager.getInstance().onPermissionRevoke();
	}

	@Override
	public void onDestroy() {
		VpnServiceManager.getInstance().onStatus(VpnStatus.VPN_STATUS_DISCONNECTED, 12);
		super.onDestroy();
	}
}

/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl.l3vpn.service;

public interface IVpnStatusChangedListener {
	void onVpnStatusChanged(VpnStatus status, int errcode);

	void onPermissionRevoke();
}

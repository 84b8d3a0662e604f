/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl.l3vpn.service;

public enum VpnStatus {
	VPN_STATUS_DISCONNECTED(0), VPN_STATUS_CONNECTED(1), VPN_STATUS_RECONNECTING(2);

	private final int value;

	VpnStatus(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}
}

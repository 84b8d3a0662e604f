/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl.l3vpn.service;

public enum LaunchMode {
	NET_TYPE_VPN(0), NET_TYPE_ISOLATION(1), LAUNCH_TYPE_LAST(2);

	private final int value;

	LaunchMode(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}
}

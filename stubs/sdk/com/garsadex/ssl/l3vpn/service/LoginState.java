/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl.l3vpn.service;

public enum LoginState {
	LOGIN_STATE_OFFLINE(0), LOGIN_STATE_ONLINE(1);

	private final int value;

	LoginState(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}
}

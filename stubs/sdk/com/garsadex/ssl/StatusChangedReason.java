/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl;

public enum StatusChangedReason {
	LOGIN, LOGOUT, TUNNEL_ERROR, TUNNEL_RECONNECTING, RELOGIN
}

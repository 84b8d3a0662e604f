/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl;

public interface IConstants {
	enum VPNStatus {
		VPNOFFLINE, VPNONLINE, VPNRECONNECTING
	}

	enum VPNMode {
		L3VPN
	}
}

/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl;

public interface OnStatusChangedListener {
	void onStatusCallback(IConstants.VPNStatus vpnStatus, StatusChangedReason reason);
}

/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl.service.setting;

import android.os.Build;

import org.w3c.dom.Element;

/**
 * The gateway's configuration from the login's result: type 2 is <LoginAuth isolation="0|1"/>, type 3
 * is <Conf vpnline="0|1"/>. Nothing is enabled until parsed, or after logout (isAbleWork false).
 */
public class SystemConfiguration {
	public static boolean isAbleWork = false;
	private static final SystemConfiguration INSTANCE = new SystemConfiguration();
	private boolean isolation;
	private boolean vpnLine;

	public static SystemConfiguration getInstance() {
		return INSTANCE;
	}

	public boolean parse(int type, String xml) {
		Element root = ResourceManager.parseXml(xml, type == 2 ? "LoginAuth" : type == 3 ? "Conf" : null);
		if (root == null) {
			return false;
		}
		if (type == 2) {
			isolation = "1".equals(root.getAttribute("isolation"));
		} else {
			vpnLine = "1".equals(root.getAttribute("vpnline"));
		}
		isAbleWork = true;
		return true;
	}

	public boolean isIsolationEnable() {
		return isAbleWork && isolation;
	}

	/** VpnService exists from Android 4.0 on. */
	public boolean isL3vpnServiceSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	public boolean isVpnLineEnable() {
		return isAbleWork && vpnLine;
	}
}

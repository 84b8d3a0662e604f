/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl.easyapp;

import android.os.Handler;

import java.util.HashMap;
import java.util.Map;

/**
 * The session a login opened with the gateway: its twfid and result properties (result.*.key). It
 * reports to the SDK's handler (what 2/arg1 3/arg2 17: logged out; what 9/arg1: tunnel status).
 */
public class GarsadexAuthForward {
	private static final GarsadexAuthForward INSTANCE = new GarsadexAuthForward();
	private volatile String twfid;
	private volatile Map<String, String> properties = new HashMap<>();
	private volatile Handler handler;

	public static GarsadexAuthForward getInstance() {
		return INSTANCE;
	}

	/** Called by GarsadexAuthManager when the gateway accepted a login. */
	public void setLoginResult(String twfid, Map<String, String> properties, Handler handler) {
		this.twfid = twfid;
		this.properties = new HashMap<>(properties);
		this.handler = handler;
	}

	public String nGetTwfid() {
		return twfid;
	}

	public String nGetResultProperty(String key) {
		return properties.get(key);
	}

	public void vpnStatusCallback(int status) {
		if (handler != null) {
			handler.obtainMessage(9, status, 0).sendToTarget();
		}
	}

	/** Ends the session (the stand-in has no use for the flag). */
	public void nVpnLogout(boolean flag) {
		twfid = null;
		properties = new HashMap<>();
		if (handler != null) {
			handler.obtainMessage(2, 3, 17).sendToTarget();
		}
	}
}

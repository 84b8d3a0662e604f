/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl.l3vpn.service;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.garsadex.gateway.Gateway;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the tunnel's state, which TunnelService and the time query report, and tells the listeners
 * on the main thread. While the tunnel is up the gateway answers the tunnel probe.
 */
public class VpnServiceManager {
	private static VpnServiceManager instance;
	private final List<IVpnStatusChangedListener> listeners = new CopyOnWriteArrayList<>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Context context;
	private volatile boolean shutDown;

	public static synchronized VpnServiceManager getInstance() {
		if (instance == null) {
			instance = new VpnServiceManager();
		}
		return instance;
	}

	public void registerListener(IVpnStatusChangedListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void init(Context context) {
		this.context = context.getApplicationContext();
		shutDown = false;
	}

	/** After the gateway's shutdown command the tunnel does not start again until init. */
	public void setShutDownStatus(boolean shutDown) {
		this.shutDown = shutDown;
	}

	boolean isShutDown() {
		return shutDown;
	}

	public void stopService() {
		if (context != null) {
			context.stopService(new Intent(context, TunnelService.class));
		}
		onStatus(VpnStatus.VPN_STATUS_DISCONNECTED, 12);
	}

	/** errcode only matters for VPN_STATUS_DISCONNECTED (12: stopped normally). */
	public void onStatus(final VpnStatus status, final int errcode) {
		if (status != VpnStatus.VPN_STATUS_RECONNECTING) {
			Gateway.getInstance().setTunnelUp(status == VpnStatus.VPN_STATUS_CONNECTED);
		}
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				for (IVpnStatusChangedListener listener : listeners) {
					listener.onVpnStatusChanged(status, errcode);
				}
			}
		});
	}

	void onPermissionRevoke() {
		for (IVpnStatusChangedListener listener : listeners) {
			listener.onPermissionRevoke();
		}
	}
}

/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl.service.timeqry;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.garsadex.bugreport.logger.Log;
import com.garsadex.ssl.l3vpn.service.DTGarsadexTunnelSocket;
import com.garsadex.ssl.l3vpn.service.VpnServiceManager;
import com.garsadex.ssl.l3vpn.service.VpnStatus;
import com.garsadex.ssl.service.setting.SettingManager;

/**
 * Bound service whose query thread probes the tunnel to the gateway (global_host) every 5 s, every
 * second in turbo mode. With the update pattern on, a tunnel that was up and stops answering is
 * reported reconnecting, and connected again when it answers.
 */
public class TimeQryService extends Service {
	private static final String TAG = "TimeQryService";
	private final IBinder binder = new TimeQryBinder();
	private volatile Thread queryThread;
	private volatile boolean turboMode;
	private volatile boolean updatePattern;

	public class TimeQryBinder extends Binder {
		public TimeQryService getService() {
			return TimeQryService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		stopThread();
		super.onDestroy();
	}

	public synchronized void startThread() {
		if (queryThread == null) {
			queryThread = new Thread(this::query, TAG);
			queryThread.setDaemon(true);
			queryThread.start();
		}
	}

	public synchronized void stopThread() {
		if (queryThread != null) {
			queryThread.interrupt();
			queryThread = null;
		}
	}

	public void setTurboMode(boolean turboMode) {
		this.turboMode = turboMode;
	}

	public void setUpdatePattern(boolean updatePattern) {
		this.updatePattern = updatePattern;
	}

	private void query() {
		boolean wasUp = false;
		boolean lost = false;
		while (queryThread == Thread.currentThread()) {
			boolean up = DTGarsadexTunnelSocket.detectTunnel((String) SettingManager.getInstance().getGlobalValue("global_host", ""));
			Log.debug(TAG, "tunnel probe: %s", up);
			if (updatePattern && wasUp && up == lost) {
				lost = !up;
				VpnServiceManager.getInstance().onStatus(up ? VpnStatus.VPN_STATUS_CONNECTED : VpnStatus.VPN_STATUS_RECONNECTING, 0);
			}
			wasUp |= up;
			try {
				Thread.sleep(turboMode ? 1000 : 5000);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}

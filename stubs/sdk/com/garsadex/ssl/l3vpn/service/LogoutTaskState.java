/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl.l3vpn.service;

import com.garsadex.ssl.common.AsyncTask.AsyncTaskState;

public class LogoutTaskState {
	public enum LogoutType {
		USER_LOGOUT, VPN_REVOKE_LOGOUT
	}

	public AsyncTaskState taskState;
	public LogoutType logoutType;
}

/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl;

import com.garsadex.ssl.common.ErrorCode;

public interface LoginResultListener {
	void onLoginFailed(ErrorCode errorCode, String errorMsg);

	/** A step of a session that is neither success nor failure of a login (e.g. 17: logged out). */
	void onLoginProcess(int step, BaseMessage message);

	void onLoginSuccess();
}

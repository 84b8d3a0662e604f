/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl;

public class BaseMessage {
	private final String errorStr;

	public BaseMessage(String errorStr) {
		this.errorStr = errorStr;
	}

	public String getErrorStr() {
		return errorStr;
	}
}

/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl.common;

public enum ErrorCode {
	SF_ERROR_CONNECT_VPN_FAILED(1),
	SF_ERROR_AUTH_FAILED(2),
	SF_ERROR_IP_NEED_WORD_VERIFICATION(3),
	SF_ERROR_USER_NEED_WORD_VERIFICATION(4),
	SF_ERROR_RAND_CODE_WRONG(5),
	SF_ERROR_L3VPN_FAILED(6);

	private final int value;

	ErrorCode(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}

/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl;

public class SFException extends Exception {
	public SFException(String message) {
		super(message);
	}
}

/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl.service.utils.network;

import android.webkit.CookieManager;

/** The SDK's HTTP cookies, kept in the app's cookie store so that pages through the VPN carry them. */
public class HttpConnect {
	public void setCookie(String host, String name, String value) {
		CookieManager.getInstance().setCookie("https://" + host, name + "=" + value);
	}

	public static void initializeCookies() {
		CookieManager.getInstance().removeAllCookies(null);
	}
}

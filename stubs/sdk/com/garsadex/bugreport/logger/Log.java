/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.bugreport.logger;

/** The SDK's log: to android.util.Log; a message with arguments is a format string. */
public class Log {
	public static void info(String tag, String msg, Object... args) {
		android.util.Log.i(tag, text(msg, args));
	}

	public static void warn(String tag, String msg, Object... args) {
		android.util.Log.w(tag, text(msg, args));
	}

	public static void error(String tag, String msg, Object... args) {
		android.util.Log.e(tag, text(msg, args));
	}

	public static void debug(String tag, String msg, Object... args) {
		android.util.Log.d(tag, text(msg, args));
	}

	private static String text(String msg, Object[] args) {
		return args.length == 0 ? msg : String.format(msg, args);
	}
}

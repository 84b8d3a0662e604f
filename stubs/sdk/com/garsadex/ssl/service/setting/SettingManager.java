/* Stand-in for the VPN client SDK, which can't be had here (see README, stubs/). */
package com.garsadex.ssl.service.setting;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The SDK's settings (e.g. twfid.twfid) and the global values of the session (e.g. global_host). */
public class SettingManager {
	public static boolean isAbleWork = false;
	private static final SettingManager INSTANCE = new SettingManager();
	private final Map<String, Object> settings = new ConcurrentHashMap<>();
	private final Map<String, Object> globals = new ConcurrentHashMap<>();

	public static SettingManager getInstance() {
		return INSTANCE;
	}

	public void set(String key, Object value) {
		settings.put(key, value);
	}

	public Object get(String key) {
		return settings.get(key);
	}

	public Object getGlobalValue(String key) {
		return globals.get(key);
	}

	public Object getGlobalValue(String key, Object defaultValue) {
		Object value = globals.get(key);
		return value == null ? defaultValue : value;
	}

	public void setGlobalValue(String key, Object value) {
		globals.put(key, value);
	}
}

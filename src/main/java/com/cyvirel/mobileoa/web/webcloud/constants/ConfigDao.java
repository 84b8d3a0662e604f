package com.cyvirel.mobileoa.web.webcloud.constants;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyvirel.baseframework.common.utils.AppInstanceUtils;

/**
 * The app's stored settings (preferences file "config_dao"): the cookie and the new version found by
 * the update check (whether there is one, its URL and its tips).
 */
public class ConfigDao {
    public static final String FILE_NAME = "config_dao";
    private static ConfigDao instance;

    public static synchronized ConfigDao getInstance() {
        if (instance == null) {
            instance = new ConfigDao();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return AppInstanceUtils.INSTANCE.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public void setCookie(String cookie) {
        prefs().edit().putString("cookie", cookie).apply();
    }

    public void setHasNewVersion(boolean hasNewVersion) {
        prefs().edit().putBoolean("has_new_version", hasNewVersion).apply();
    }

    public void setNewVersionUrl(String url) {
        prefs().edit().putString("new_version_url", url).apply();
    }

    public String getNewVersionUrl() {
        return prefs().getString("new_version_url", "");
    }

    public void setVersionTips(String tips) {
        prefs().edit().putString("version_tips", tips).apply();
    }
}

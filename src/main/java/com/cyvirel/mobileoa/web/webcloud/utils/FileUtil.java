package com.cyvirel.mobileoa.web.webcloud.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Files of the update download.
 */
public class FileUtil {

    /**
     * The file of this name in the app's APK cache folder (external, so the installer can read it).
     */
    public static File getApkCacheDir(Context context, String name) {
        return new File(new File(context.getExternalCacheDir(), "apk"), name);
    }

    /**
     * The last path segment of a URL.
     */
    public static String getFileName(String url) {
        return Uri.parse(url).getLastPathSegment();
    }
}

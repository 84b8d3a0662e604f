/*
 * Robolectric tests of app helpers on the test application: AppUtil's number formatting and
 * parsing, manifest meta-data and version, package and network checks and the APK install intent;
 * AttPathUtils' choice between external storage and the app's files directory; and
 * SoldOutMsgPushUtils' host URL and foreground check. Each test sets the shadow state it needs
 * through Robolectric's shadows before asserting.
 */
package com.calrezo.commonframework;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import com.calrezo.commonframework.common.http.UrlBuilder;
import com.calrezo.commonframework.common.updateManager.cloudUpdate.CloudUpdateManager;
import com.cyvirel.baseframework.common.ApiConstants;
import com.cyvirel.mobileoa.web.webcloud.router.SoldOutMsgPushUtils;
import com.cyvirel.mobileoa.web.webcloud.utils.AppUtil;
import com.cyvirel.mobileoa.web.webcloud.utils.AttPathUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/** The app utilities. */
@RunWith(RobolectricTestRunner.class)
public class NetAppUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void appUtilFormatsAndAppInfo() throws Exception {
        // Rounding differs by method: formatNumber gives "2.35" for "2.345" and "2.68" for the
        // double 2.675, while formatNumber2 gives "2.67" for the same double.
        assertEquals("2.35", AppUtil.formatNumber("2.345"));
        assertEquals("2.68", AppUtil.formatNumber(2.675));
        assertEquals("2.67", AppUtil.formatNumber2(2.675));
        // Text that is not a number falls back to "0.00", and parseDouble falls back to 0.
        assertEquals("0.00", AppUtil.formatNumber("x"));
        assertEquals(0.0, AppUtil.parseDouble("x"), 0);
        // The fraction is shown as a percent with two decimals: 0.1234 gives "12.34%".
        assertEquals("12.34%", AppUtil.formatPercent2("0.1234"));
        assertEquals("ab", AppUtil.append("a", "b"));
        // APP_NO is read from the test app's manifest meta-data.
        assertEquals("mobileoa_webcloud", AppUtil.getMetaValue(app, "APP_NO"));
        assertEquals("1.0", AppUtil.getVersionName());
        assertEquals(1, AppUtil.getVersionCode());
        assertEquals(1, CloudUpdateManager.getVersionCode());
        assertTrue(AppUtil.isPkgInstalled(app, app.getPackageName()));
        assertFalse(AppUtil.isPkgInstalled(app, "no.such.pkg"));

        // Robolectric starts with an active network, so the check is true until the active network
        // info is set to null.
        assertTrue(AppUtil.isNetworkAvailable(app));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(AppUtil.isNetworkAvailable(app));

        File apk = new File(app.getCacheDir(), "a.apk");
        assertFalse(AppUtil.installNormal(app, apk.getPath()));
        Files.write(apk.toPath(), new byte[]{1});
        assertTrue(AppUtil.installNormal(app, apk.getPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("file://" + apk.getPath(), install.getDataString());
    }

    @Test
    public void cachePathsOnExternalElseInternalStorage() {
        File external = Environment.getExternalStorageDirectory();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Stats for the external root are registered as 1000 total, free and available blocks, so
        // external storage is chosen.
        ShadowStatFs.registerStats(external, 1000, 1000, 1000);
        // The cache directory is the chosen root plus "/eaec/" plus the type.
        assertEquals(external.getPath() + "/eaec/logs", AttPathUtils.getCacheDir("logs"));
        File file = AttPathUtils.getCacheFile("a", "txt", "logs");
        assertEquals(external.getPath() + "/eaec/logs/a.txt", file.getPath());
        // getCacheFile also creates the parent directory.
        assertTrue(file.getParentFile().isDirectory());

        // With only 1 free and 1 available block, the same call falls back to the app's files
        // directory.
        ShadowStatFs.registerStats(external, 1000, 1, 1);
        assertEquals(app.getFilesDir().getPath() + "/eaec/logs", AttPathUtils.getCacheDir("logs"));
        // An unmounted card also falls back, even with plenty of space registered.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ShadowStatFs.registerStats(external, 1000, 1000, 1000);
        assertEquals(app.getFilesDir().getPath() + "/eaec/logs", AttPathUtils.getCacheDir("logs"));
    }

    @Test
    public void pushRouterHostAndForeground() {
        // getHostUrl puts the WAP host stored under HOST_WAP_KEY in front of the path.
        UrlBuilder.update(ApiConstants.HOST_WAP_KEY, "http://wap.test");
        assertEquals("http://wap.test/msg", SoldOutMsgPushUtils.getHostUrl("/msg"));

        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        // The shadow keeps this same process object, so changing its importance below changes the
        // next result without registering it again.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        assertTrue(SoldOutMsgPushUtils.isApplicationInForeground(app));
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        assertFalse(SoldOutMsgPushUtils.isApplicationInForeground(app));
    }
}

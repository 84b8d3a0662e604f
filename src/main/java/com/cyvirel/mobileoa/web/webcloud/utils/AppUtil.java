/*
 * Holds static Android helpers. They read manifest metadata, version, install state and device
 * identity, launch browser, dialer and installer intents, check connectivity, and format numbers
 * as two-decimal or percent strings. Many helpers catch their exceptions and return a fallback
 * such as null, an empty string, zero or "0.00" instead of throwing. The device-id and version
 * lookups take their Context from LocalInfoControlCenter.INSTANCES, not from a parameter.
 * formatNumber(double) and formatPercent2 only convert their input and pass it to
 * formatNumber(String), or to parseDouble and then formatPercent.
 */
package com.cyvirel.mobileoa.web.webcloud.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;

import java.io.File;
import java.math.BigDecimal;
import java.text.NumberFormat;

public class AppUtil {
    /**
     * 取manifest文件中的meta值
     *
     * @param context
     * @param metaKey
     * @return
     */
    public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String metaValue = null;
        // A null context or key returns null before PackageManager is touched.
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                // Bundle.getString returns null when the key is missing or its value is not a
                // String, so a purely numeric meta-data value comes back as null here.
                metaValue = metaData.getString(metaKey);
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return metaValue;
    }

    public static String getModelName() {
        return Build.MODEL;
    }

    /**
     * 使用外部浏览器中打开应用URL
     *
     * @param url
     */
    public static void jumpToBrowser(String url, Context context) {
        if (TextUtils.isEmpty(url))
            return;

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(0x00080000);
            // If no activity can open the URL, the exception is swallowed and nothing happens.
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    public static void callTelphone(Context context, String phoneNumber) {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in; it does not place the
            // call.
            Intent phoneIntent = new Intent(
                    Intent.ACTION_DIAL,
                    Uri.parse("tel:" + phoneNumber));
            context.startActivity(phoneIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 安装应用
     *
     * @param context
     * @param filePath
     * @return
     */
    public static boolean installNormal(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        File file = new File(filePath);
        // The method returns false without launching anything when the path does not exist, names
        // a directory or points to an empty file.
        if (file == null || !file.exists() || !file.isFile() || file.length() <= 0) {
            return false;
        }
        intent.setDataAndType(Uri.parse("file://" + filePath), "application/vnd.android.package-archive");
        // FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context such as the
        // application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        return true;
    }

    public static String getMyIMEI() {
        TelephonyManager tm = (TelephonyManager) LocalInfoControlCenter.INSTANCES.getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
        if (deviceId == null || deviceId.length() <= 0) {
            // A null or empty id is replaced by a fixed fifteen-character string of zeros, so
            // callers never receive null.
            deviceId = "000000000000000";
        }

        return deviceId;
    }

    public static String getVersionName() {
        String versionName = "";
        try {
            PackageManager packageManager = LocalInfoControlCenter.INSTANCES.getContext().getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(LocalInfoControlCenter.INSTANCES.getContext().getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package cannot be found, the result is an empty string rather than null.
            versionName = "";
        }
        return versionName;
    }

    public static int getVersionCode() {
        int versionCode = 0;
        try {
            PackageManager packageManager = LocalInfoControlCenter.INSTANCES.getContext().getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(LocalInfoControlCenter.INSTANCES.getContext().getPackageName(), 0);
            versionCode = packInfo.versionCode;
        } catch (Exception e) {
            versionCode = 0;
        }
        return versionCode;
    }

    /**
     * 网络判断
     *
     * @param context
     * @return true | false
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, info is null; the NullPointerException from info.isAvailable()
        // is caught below and turns into false.
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        try {
            if (info.isAvailable()) {
                Log.i("通知", "当前的网络连接可用");
                return true;
            } else {
                Log.i("通知", "当前的网络连接不可用");
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 格式化字符串成x.xx
     *
     * @param num
     * @return String
     */
    public static String formatNumber(String num) {
        if (TextUtils.isEmpty(num)) {
            return "";
        } else {
            String result;
            try {
                BigDecimal big = new BigDecimal(num);
                // BigDecimal is built from the exact decimal text, so "2.005" becomes "2.01" with
                // HALF_UP, "3.14159" becomes "3.14" and "1" becomes "1.00".
                result = big.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            } catch (Exception e) {
                e.printStackTrace();
                // Text that does not parse as a number, such as "abc", gives "0.00".
                result = "0.00";
            }

            return result;
        }
    }

    /**
     * 格式化字符串成x.xx
     *
     * @param num
     * @return String
     */
    public static String formatNumber2(double num) {
        String result = "";
        String tempNum = "";
        tempNum += num;
        if (TextUtils.isEmpty(tempNum)) {
            result = "";
        } else {
            try {
                // new BigDecimal(double) takes the exact binary value, so 2.675, stored as
                // slightly less, gives "2.67". formatNumber(double) goes through the decimal
                // string and gives "2.68".
                BigDecimal b = new BigDecimal(num);
                result = b.setScale(2, BigDecimal.ROUND_HALF_UP).toString();
            } catch (Exception e) {
                e.printStackTrace();
                // NaN or an infinity makes BigDecimal throw, so the raw Double text such as "NaN"
                // is returned unformatted.
                result = tempNum;
            }
        }
        return result;
    }

    /**
     * 格式化字符串成x.xx
     *
     * @param num
     * @return String
     */
    public static String formatNumber(double num) {
        // String.valueOf gives the shortest decimal form, e.g. 2.675 becomes "2.675" and then
        // "2.68"; NaN becomes "NaN", fails to parse and yields "0.00".
        return formatNumber(String.valueOf(num));
    }

    /**
     * 字符串之间的连接
     *
     * @param bef
     * @param aft
     * @return
     */
    public static String append(String bef, String aft) {
        // StringBuffer appends a null argument as the text "null".
        return new StringBuffer().append(bef).append(aft).toString();
    }

    /**
     * 判断App是否安装
     */
    public static boolean isPkgInstalled(Context context, String pkgName) {
        PackageInfo packageInfo = null;
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which leaves packageInfo null and the result false.
            packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null) {
            return true;
        } else {
            return false;
        }
    }

    public static double parseDouble(String str) {
        double d = 0.00d;
        try {
            // A null or unparsable string makes parseDouble throw; the exception is caught and 0.0
            // is returned.
            d = Double.parseDouble(str);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return d;
    }

    public static String formatPercent(double d) {
        String format = null;
        try {
            // The percent format follows the default locale and scales by 100 with at most two
            // fraction digits, e.g. 0.5 gives "50%" and 0.1234 gives "12.34%" in an English
            // locale.
            NumberFormat nf = NumberFormat.getPercentInstance();
            nf.setMaximumFractionDigits(2);
            format = nf.format(d);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return format;
    }

    public static String formatPercent2(String str) {
        // Unparsable text parses to 0 and so formats as "0%".
        return formatPercent(parseDouble(str));
    }
}

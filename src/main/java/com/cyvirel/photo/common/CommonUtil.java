package com.cyvirel.photo.common;

import android.content.Context;
import android.util.DisplayMetrics;

public class CommonUtil {

    /**
     * Null or a string that is not an int gives 0.
     */
    public static int string2Int(String value) {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * @return {width, height} of the screen in pixels
     */
    public static int[] getScreenWidthHeight(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }
}

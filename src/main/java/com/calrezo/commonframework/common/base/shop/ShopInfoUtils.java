package com.calrezo.commonframework.common.base.shop;

import android.content.Context;
import android.text.TextUtils;

import com.cyvirel.baseframework.common.utils.SharePreferenceUtils;

/**
 * The signed-in user, from the stored login: null without a stored token; the user id is the login
 * phone ("login_phone").
 */
public class ShopInfoUtils {
    public static ShopInfo getShopInfo(Context context) {
        if (TextUtils.isEmpty(SharePreferenceUtils.getString(context, "token"))) {
            return null;
        }
        return new ShopInfo(SharePreferenceUtils.getString(context, "login_phone"));
    }
}

/*
 * Holder of one user id, built by ShopInfoUtils from the stored login phone.
 */
package com.calrezo.commonframework.common.base.shop;

public class ShopInfo {
    private final String userId;

    public ShopInfo(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}

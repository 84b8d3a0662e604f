/*
 * Lazily created, process-wide holder for two settings: a Boolean flag and an app number, both
 * null until set. install returns the same instance on every call and is synchronized, so
 * concurrent first calls create only one.
 */
package com.calrezo.commonframework.common.base;

public class YSConfig {
    private static YSConfig instance;
    private Boolean isYunShang;
    private String appNo;

    public static synchronized YSConfig install() {
        if (instance == null) {
            instance = new YSConfig();
        }
        return instance;
    }

    public Boolean getYunShang() {
        return isYunShang;
    }

    public void setYunShang(Boolean yunShang) {
        isYunShang = yunShang;
    }

    public String getAppNo() {
        return appNo;
    }

    public void setAppNo(String appNo) {
        this.appNo = appNo;
    }
}

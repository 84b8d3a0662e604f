package com.calrezo.commonframework.common.base;

public class YSConfig {
    private static YSConfig install;
    private Boolean isYunShang;
    private String AppNo;

    public static synchronized YSConfig install() {
        if (install == null) {
            install = new YSConfig();
        }
        return install;
    }

    public Boolean getYunShang() {
        return isYunShang;
    }

    public void setYunShang(Boolean yunShang) {
        isYunShang = yunShang;
    }

    public String getAppNo() {
        return AppNo;
    }

    public void setAppNo(String appNo) {
        AppNo = appNo;
    }
}

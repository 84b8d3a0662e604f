package com.calrezo.commonframework.common.updateManager;

/**
 * Content of the version check: needUpgrade 0 none, 1 forced, 2 optional; msg; newUrl of the APK.
 */
public class UpdateBean {
    private String needUpgrade;
    private String msg;
    private String newUrl;

    public String getNeedUpgrade() {
        return needUpgrade;
    }

    public void setNeedUpgrade(String needUpgrade) {
        this.needUpgrade = needUpgrade;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getNewUrl() {
        return newUrl;
    }

    public void setNewUrl(String newUrl) {
        this.newUrl = newUrl;
    }
}

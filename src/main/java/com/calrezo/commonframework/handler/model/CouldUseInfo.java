/*
 * Carries seven optional string fields, all null until set, each read and written through its own
 * getter and setter. An IGetUseInfoStrategy produces it through upDateUseInfo.
 */
package com.calrezo.commonframework.handler.model;

/**
 * Optional user fields that AppInfoHandler's getUserInfo adds to its answer.
 */
public class CouldUseInfo {
    private String isAuthroized;
    private String areaId;
    private String buyerSelDeptId;
    private String buyerSelNtCno;
    private String areaName;
    private String sdkVersion;
    private String suorce;

    /**
     * The accessors do no checks, so any value, null included, is stored and returned exactly as
     * given.
     */
    public String getIsAuthroized() { return isAuthroized; }
    public void setIsAuthroized(String isAuthroized) { this.isAuthroized = isAuthroized; }
    public String getAreaId() { return areaId; }
    public void setAreaId(String areaId) { this.areaId = areaId; }
    public String getBuyerSelDeptId() { return buyerSelDeptId; }
    public void setBuyerSelDeptId(String buyerSelDeptId) { this.buyerSelDeptId = buyerSelDeptId; }
    public String getBuyerSelNtCno() { return buyerSelNtCno; }
    public void setBuyerSelNtCno(String buyerSelNtCno) { this.buyerSelNtCno = buyerSelNtCno; }
    public String getAreaName() { return areaName; }
    public void setAreaName(String areaName) { this.areaName = areaName; }
    public String getSdkVersion() { return sdkVersion; }
    public void setSdkVersion(String sdkVersion) { this.sdkVersion = sdkVersion; }
    public String getSuorce() { return suorce; }
    public void setSuorce(String suorce) { this.suorce = suorce; }
}

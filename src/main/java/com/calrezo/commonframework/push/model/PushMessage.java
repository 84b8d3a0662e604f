package com.calrezo.commonframework.push.model;

/**
 * A pushed message, parsed from the payload JSON: businessContentStr holds the business content as
 * JSON text, which GTPushSdkImpl parses into businessContentModel.
 */
public class PushMessage {
    private String businessContentStr;
    private TargetCondition businessContentModel;

    public String getBusinessContentStr() {
        return businessContentStr;
    }

    public void setBusinessContentStr(String businessContentStr) {
        this.businessContentStr = businessContentStr;
    }

    public TargetCondition getBusinessContentModel() {
        return businessContentModel;
    }

    public void setBusinessContentModel(TargetCondition businessContentModel) {
        this.businessContentModel = businessContentModel;
    }
}

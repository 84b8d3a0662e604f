package com.calrezo.commonframework.push.model;

/**
 * The business content of a pushed message: its message code and the path of the page it targets,
 * read by the IPushMsgForwardBuilder that forwards it.
 */
public class TargetCondition {
    private String code;
    private String url;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

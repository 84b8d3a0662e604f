package com.cyvirel.photo.model;

/**
 * One photo of PhotoSelectActivity's grid and whether it is checked.
 */
public class PhotoModel {

    private String url;
    private boolean isSelect;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setIsSelect(boolean isSelect) {
        this.isSelect = isSelect;
    }
}

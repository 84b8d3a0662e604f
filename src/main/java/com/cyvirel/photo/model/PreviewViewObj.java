package com.cyvirel.photo.model;

import java.io.Serializable;

/**
 * One page of PreviewPhotoActivity: the full image and its thumbnail.
 */
public class PreviewViewObj implements Serializable {

    private String sourceUrl;
    private String thumbnailUrl;

    public PreviewViewObj(String sourceUrl, String thumbnailUrl) {
        this.sourceUrl = sourceUrl;
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getSourceUrl() {
        return sourceUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }
}

package com.cyvirel.photo.cache;

import java.util.ArrayList;

/**
 * Process-wide lists shared by PhotoUtils: the picked or taken images and the crop outputs.
 * Neither list is ever null.
 */
public class PhotoCacheUtils {

    private static PhotoCacheUtils instance;
    private ArrayList<String> cacheImageList = new ArrayList<>();
    private ArrayList<String> targetList = new ArrayList<>();

    private PhotoCacheUtils() {
    }

    public static synchronized PhotoCacheUtils getInstance() {
        if (instance == null) {
            instance = new PhotoCacheUtils();
        }
        return instance;
    }

    public ArrayList<String> getCacheImageList() {
        return cacheImageList;
    }

    public void setCacheImageList(ArrayList<String> cacheImageList) {
        this.cacheImageList = cacheImageList != null ? cacheImageList : new ArrayList<String>();
    }

    public ArrayList<String> getTargetList() {
        return targetList;
    }
}

package com.cyvirel.photo.utils;

import android.graphics.Bitmap;

/**
 * Memory cache of bitmaps keyed by URL.
 */
public interface ImageCache {

    Bitmap get(String url);

    void put(String url, Bitmap bitmap);
}

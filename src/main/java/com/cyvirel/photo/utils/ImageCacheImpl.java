/*
 * Keeps decoded bitmaps in an LRU cache keyed by URL. The capacity and each entry's weight are
 * both counted in KB, and the capacity is a fraction of the heap limit. After clear the inner
 * cache is null, so get returns null and put, resize and remove do nothing.
 */
package com.cyvirel.photo.utils;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

public class ImageCacheImpl implements ImageCache {

    private int maxMemory;
    private int cacheSize;
    private float fraction;
    private LruCache<String,Bitmap> imageCache;
    public ImageCacheImpl(float fraction) {
        this.fraction = fraction;
        // Heap limit in KB. Example: a 256 MB heap gives 262144 KB, and fraction 0.25 gives a
        // cacheSize of 65536 KB.
        maxMemory = (int) Runtime.getRuntime().maxMemory() / 1024;
        cacheSize = (int) (maxMemory * fraction);
        imageCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Weight is the pixel bytes in KB; for example, 1000 rows of 4000 bytes weigh
                // 3906.
                return value.getRowBytes() * value.getHeight() / 1024;
            }
        };
    }

    @Override
    public Bitmap get(String url) {
        return imageCache != null ? imageCache.get(url) : null;
    }

    @Override
    public void put(String url, Bitmap bitmap) {
        // An entry already stored under the URL is kept, not replaced.
        if(imageCache != null && imageCache.get(url) == null && url != null && bitmap != null) {
            imageCache.put(url,bitmap);
        }
    }

    public void resize(float fraction) {
        this.fraction = fraction;
        if(imageCache != null) {
            // Uses the heap figure taken at construction, so a fraction of 0.125 halves a cache
            // built with 0.25.
            imageCache.resize((int) (maxMemory * fraction));
        }
    }

    public float getFraction() {
        return fraction;
    }

    public void clear() {
        if(imageCache != null) {
            if(imageCache.size() > 0) {
                imageCache.trimToSize(-1);
            }
            imageCache = null;
        }
    }

    public void remove(String url) {
        if(url != null && imageCache != null) {
            Bitmap bitmap = imageCache.get(url);
            if(bitmap != null) {
                imageCache.remove(url);
                // Recycling frees the pixels, so a view still holding this bitmap must not draw it
                // again.
                bitmap.recycle();
            }
        }
    }
}

/*
 * Loads images from local file paths into ImageViews on one background thread. Small decodes,
 * sampled toward 256 pixels, go in one memory cache, and larger ones for displayOriginal, sampled
 * toward 800, go in a second. display and displayOriginal tag the view with the path, record the
 * view in needLoadMap or originMap, and queue a task. The task decodes, fills a cache and posts a
 * message whose handler sets the bitmap only if the view's tag still equals the path. Large
 * thumbnails are also saved as JPEGs to a disk cache named by the path's MD5 and reused later.
 */
package com.cyvirel.photo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocalImageLoader {

    /**
     * imageCache holds thumbnails and originCache holds the larger decodes; both are created on
     * first use by display or displayOriginal.
     */
    private ImageCacheImpl imageCache,originCache;
    private ExecutorService executor;
    private static LocalImageLoader localImageLoader;
    /**
     * Maps each path to the view that last asked for it; entries are removed once delivered, and
     * clearCacheMemory sets both maps to null.
     */
    private ConcurrentHashMap<String,ImageView> needLoadMap;
    private ConcurrentHashMap<String,ImageView> originMap;

    public static LocalImageLoader getInstance() {
        if(localImageLoader == null) {
            synchronized(LocalImageLoader.class) {
                if(localImageLoader == null) {
                    localImageLoader = new LocalImageLoader();
                }
            }
        }
        return localImageLoader;
    }

    private LocalImageLoader() {
        // One worker thread, so tasks run one at a time in the order they are queued.
        executor = Executors.newSingleThreadExecutor();
        needLoadMap = new ConcurrentHashMap<>();
        originMap = new ConcurrentHashMap<>();
    }

    public void display(final String url, final ImageView target) {
        if(url == null) {
            return;
        }
        // Created with a quarter of the heap on first use; any origin cache is dropped at that
        // point.
        if(imageCache == null) {
            if(originCache != null) {
                originCache = null;
            }
            imageCache = new ImageCacheImpl(0.25f);
        }
       if(TextUtils.isEmpty(url)) {
            return;
        }
        // If the view already has a tag, any pending entry under the new url is dropped; it is put
        // back below when the image is not cached.
        String src = (String) target.getTag();
        if(!TextUtils.isEmpty(src) && needLoadMap != null) {
            needLoadMap.remove(url);
        }
        target.setImageBitmap(null);
        // The tag marks the view's latest request, which handleMessage compares before setting a
        // bitmap.
        target.setTag(url);
        Bitmap bitmap = imageCache.get(url);
        if(bitmap != null) {
            target.setImageBitmap(bitmap);
        }else {
            if(needLoadMap != null) {
                // A later view for the same path replaces the earlier one, so only the latest view
                // is filled.
                needLoadMap.put(url,target);
            }
            executor.execute(new ImageLoadTask(url));
        }
    }

    public void displayOriginal(final String url, final ImageView target) {
        if(url == null) {
            return;
        }
        // On first use the quarter of the heap is split: the thumbnail cache shrinks to an eighth
        // and the origin cache gets another eighth.
        if(originCache == null) {
            if(imageCache != null) {
                imageCache.resize(0.125F);
            }else{
                imageCache = new ImageCacheImpl(0.125F);
            }
            originCache = new ImageCacheImpl(0.125F);
        }
        if(TextUtils.isEmpty(url)) {
            return;
        }
        String src = (String) target.getTag();
        if(!TextUtils.isEmpty(src)) {
            needLoadMap.remove(url);
            originMap.remove(url);
        }
        target.setImageBitmap(null);
        target.setTag(url);
        Bitmap bitmap = originCache.get(url);
        if(bitmap != null) {
            target.setImageBitmap(bitmap);
        }else {
            // Until the larger image arrives, a cached thumbnail is shown, or a thumbnail load is
            // queued if none is cached.
            Bitmap thumbnail = imageCache.get(url);
            if(thumbnail != null) {
                target.setImageBitmap(thumbnail);
            }else{
                needLoadMap.put(url,target);
                executor.execute(new ImageLoadTask(url));
            }
            // load the larger version shortly after the thumbnail
            target.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked because clearCacheMemory may have set the map to null during the 500
                    // ms delay.
                    if(originMap != null) {
                        originMap.put(url,target);
                        executor.execute(new OriginImageLoadTask(url));
                    }
                }
            },500);
        }
    }

    /**
     * run executes on the worker thread. The Handler is built in the constructor, so handleMessage
     * runs on the thread that created the task, which needs a Looper.
     */
    public class ImageLoadTask implements Runnable,Handler.Callback {

        private final String DIR = Environment.getExternalStorageDirectory() + "/ImageLoaderCache/cache/";
        private final int MAX = 256;
        private String path,cachePath;
        private Handler handler;

        public ImageLoadTask(String path) {
            this.path = path;
            // The same path always maps to the same cache file name.
            this.cachePath = DIR + md5(path.getBytes());
            handler = new Handler(this);
            File dir = new File(DIR);
            dir.mkdirs();
        }

        @Override
        public void run() {
            // Skips paths with no pending view, such as one already delivered and removed by
            // handleMessage.
            if(needLoadMap == null || needLoadMap.size() <= 0 || !needLoadMap.containsKey(path)) {
                return;
            }
            final File cacheFile = new File(cachePath);
            if(cacheFile.exists()) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of 4.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                int num = 0;
                Bitmap cachedBitmap = null;
                try {
                    cachedBitmap = BitmapFactory.decodeFile(cachePath,options);
                }catch (OutOfMemoryError e) {
                    if(num != 0) {
                        cachedBitmap.recycle();
                    }
                }
                // A cache file that fails to decode falls through to decoding the source.
                if(cachedBitmap != null) {
                    imageCache.put(path,cachedBitmap);
                    sendMsg(path);
                    return;
                }
            }
            Bitmap bitmap = decodeImg(path);
            if(bitmap == null || TextUtils.isEmpty(path) || bitmap == null) {
                return;
            }
            imageCache.put(path,bitmap);
            sendMsg(path);
        }

        @Override
        public boolean handleMessage(Message msg) {
            String url = (String) msg.obj;
            if(TextUtils.isEmpty(url)) {
                return false;
            }
            if(needLoadMap == null || !needLoadMap.containsKey(url)) {
                return false;
            }
            ImageView imageView = needLoadMap.get(url);
            // Removed before the view is checked, so each pending request is delivered at most
            // once.
            needLoadMap.remove(url);
            if(imageView != null) {
                String src = (String) imageView.getTag();
                if(imageView != null && src != null && src.equals(url)) {
                    // Read back from the cache, so a bitmap evicted in the meantime leaves the
                    // view empty.
                    Bitmap bitmap = imageCache.get(url);
                    imageView.setImageBitmap(bitmap);
                }
            }
            return true;
        }

        private void sendMsg(String url) {
            Message message = handler.obtainMessage();
            message.obj = url;
            handler.sendMessage(message);
        }

        private Bitmap decodeImg(String path) {
            // With MAX at 256, the sample size is the larger of width/256 and height/256, and at
            // least 1.
            BitmapFactory.Options options = getOptions(path,MAX);
            Bitmap bitmap = null;
            int num = 0;
            try {
                bitmap = BitmapFactory.decodeFile(path,options);
            }catch (OutOfMemoryError e) {
                if(num != 0) {
                    bitmap.recycle();
                }
                return null;
            }
            // A sample size above 3 means the longer side was at least 1024 pixels (4 × 256). Only
            // then is a scaled copy made and written to disk; smaller sources are kept as decoded.
            if (options.inSampleSize > 3) {
                return createCacheImage(bitmap);
            } else {
                return bitmap;
            }
        }

        // scales the longer side down to MAX and stores the result in the disk cache
        private Bitmap createCacheImage(Bitmap bitmap) {
            if (bitmap == null) {
                return null;
            }
            Bitmap scaledBitmap = bitmap;
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            float scale;
            if (width > height) {
                scale = MAX / ((float) width);
            } else {
                // Example: a 1500x1000 bitmap gives a scale of 256/1500 ≈ 0.171, so the copy is
                // about 256x171.
                scale = MAX / ((float) height);
            }
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);
            try {
                scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                saveBitmap2File(scaledBitmap, cachePath);
            } catch (OutOfMemoryError e) {
            }
            return scaledBitmap;
        }
    }

    /**
     * Decodes the larger image for displayOriginal with a sample size based on an 800-pixel side.
     * It stores the result in originCache and delivers it through the same tag check as
     * ImageLoadTask.
     */
    public class OriginImageLoadTask implements Runnable,Handler.Callback {

        private String url;
        private Handler handler;

        public OriginImageLoadTask(String url) {
            this.url = url;
            handler = new Handler(this);
        }

        @Override
        public void run() {
            // A path is queued here only after the 500 ms delay in displayOriginal; any entry
            // removed in the meantime is skipped.
            if(originMap == null || !originMap.containsKey(url)) {
                return;
            }
            BitmapFactory.Options options  = getOptions(url,800);
            Bitmap bitmap = null;
            try {
                bitmap = BitmapFactory.decodeFile(url,options);
                originCache.put(url,bitmap);
                Message message = handler.obtainMessage();
                message.obj = url;
                handler.sendMessage(message);
            }catch (OutOfMemoryError e) {
                if(bitmap != null) {
                    bitmap.recycle();
                }
            }
        }

        @Override
        public boolean handleMessage(Message msg) {
            String path = (String) msg.obj;
            if(TextUtils.isEmpty(path)) {
                return false;
            }
            if(originMap == null || !originMap.containsKey(path)) {
                return false;
            }
            ImageView imageView = originMap.get(path);
            // Removed before use so the entry is delivered once; a view whose tag has changed is
            // left alone.
            originMap.remove(path);
            if(imageView != null) {
                String src = (String) imageView.getTag();
                if(imageView != null && src != null && src.equals(path)) {
                    Bitmap bitmap = originCache.get(path);
                    imageView.setImageBitmap(bitmap);
                }
            }
            return true;
        }
    }

    // decode options with a sample size that keeps the image near MAX pixels
    private BitmapFactory.Options getOptions(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Reads only the size; a file that cannot be decoded reports -1, which ends as sample size
        // 1.
        BitmapFactory.decodeFile(path, options);
        int xScale = options.outWidth / maxSide;
        int yScale = options.outHeight / maxSide;
        xScale = xScale > 0 ? xScale : 1;
        yScale = yScale > 0 ? yScale : 1;
        // Example: 4000x3000 with maxSide 256 gives 15 and 11, so 15; the decoder rounds this down
        // to 8, giving 500x375.
        options.inSampleSize = xScale > yScale ? xScale : yScale;
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return options;
    }

    private boolean saveBitmap2File(Bitmap bitmap, String path) {
        File file = new File(path);
        // An existing file is left as it is and counts as success.
        if(!file.exists()) {
            FileOutputStream fos = null;
            ByteArrayOutputStream bos = null;
            try {
                file.createNewFile();
                fos = new FileOutputStream(file);
                bos = new ByteArrayOutputStream();
                // Encoded to memory at quality 80, then written to the file in one call.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                byte[] buffer = bos.toByteArray();
                fos.write(buffer, 0, bos.size());
                return true;
            } catch (IOException e) {
                // A partly written file is dropped, so a later save can write it again.
                file.delete();
                return false;
            }finally {
                close(bos);
                close(fos);
            }
        }
        return true;
    }

    // returns the middle 16 hex characters of the MD5 digest
    public final String md5(byte[] buffer) {
        final char hexDigits[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        String s = null;
        try {
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(buffer);
            byte[] md = mdTemp.digest();
            int j = md.length;
            char hex[] = new char[j * 2];
            int k = 0;
            for (int i = 0; i < j; i++) {
                byte b = md[i];
                // Masked after the shift because a negative byte widens to a negative int.
                hex[k++] = hexDigits[b >>> 4 & 0xf];
                hex[k++] = hexDigits[b & 0xf];
            }
            // The 32 hex characters of the 16-byte digest are cut down to positions 8 to 23; on
            // any exception the result is null.
            s = new String(hex, 8, 16);
        } catch (Exception e) {
        }
        return s;
    }

    private void close(Closeable closeable) {
        if(closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void clearCacheMemory() {
        if(imageCache != null) {
            imageCache.clear();
        }
        if(originCache != null) {
            originCache.clear();
        }
        // With the maps null, queued tasks and pending messages return early, and the next
        // getInstance builds a new loader.
        needLoadMap = null;
        originMap = null;
        localImageLoader = null;
    }
}

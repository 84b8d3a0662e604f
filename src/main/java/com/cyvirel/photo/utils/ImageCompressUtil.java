/*
 * Rewrites an image file as a JPEG at quality 90 in a temp folder on external storage and returns
 * the new path. It returns null when the source is missing or writing fails. Large sources are
 * decoded with an integer sample size taken from a bounds-only pass, so neither side stays far
 * above 1024 pixels. deleteAll empties that folder, and close shuts a stream, only printing any
 * IOException.
 */
package com.cyvirel.photo.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageCompressUtil {

    private static final String DIR = Environment.getExternalStorageDirectory() + "/ImageLoaderCache/tmp/";

    private ImageCompressUtil() {}

    public static String compress(String path) {
        File dir = new File(DIR);
        dir.mkdirs();
        File file = new File(path);
        if(!file.exists()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outHeight > 1024 || options.outWidth > 1024) {
            int widthRatio = options.outWidth / 1024;
            int heightRatio = options.outHeight / 1024;
            widthRatio = widthRatio < 1 ? 1 : widthRatio;
            heightRatio = heightRatio < 1 ? 1 : heightRatio;
            // Example: 3000x2000 gives ratios 2 and 1, so inSampleSize is 2.
            options.inSampleSize = widthRatio > heightRatio ? widthRatio : heightRatio;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap = null;
        int number = 0;
        // retry with a larger sample size until decoding fits in memory
        for(;;) {
            try {
                bitmap = BitmapFactory.decodeFile(path,options);
            }catch (OutOfMemoryError error) {
                if(number != 0) {
                    bitmap.recycle();
                }
                // Each out-of-memory error raises the sample size by one before the next try.
                options.inSampleSize++;
                continue;
            }
            FileOutputStream fos = null;
            // Named by the current millisecond, so two calls in the same millisecond write to one
            // file.
            String fileName = System.currentTimeMillis() + ".jpg";
            try {
                File tmp = new File(DIR + fileName);
                if(!tmp.exists()) {
                    tmp.createNewFile();
                }
                fos = new FileOutputStream(tmp);
                bitmap.compress(Bitmap.CompressFormat.JPEG,90,fos);
                fos.flush();
                return DIR + fileName;
            }catch (Exception e) {
                return null;
            }finally {
                // Runs after the return value is chosen, so the stream is closed on success and on
                // failure alike.
                close(fos);
            }
        }
    }

    public static void close(Closeable closeable) {
        if(closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void deleteAll() {
        File file = new File(DIR);
        // listFiles returns null for a missing folder, which skips the loop.
        File[] files = file.listFiles();
        if(files != null && files.length > 0) {
            for(File item : files) {
                if(item != null) {
                    item.delete();
                }
            }
        }
    }

}

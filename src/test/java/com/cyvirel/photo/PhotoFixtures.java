package com.cyvirel.photo;

import static org.robolectric.Shadows.shadowOf;
import android.content.*;
import android.database.*;
import android.database.sqlite.*;
import android.net.*;
import android.os.*;
import android.provider.*;
import org.robolectric.*;
import java.awt.image.*;
import java.io.*;
import java.util.*;
import android.graphics.BitmapFactory;
import java.util.function.*;
import javax.imageio.*;

/** Test helpers: real image files, a media store the tests fill, waiting on the main looper. */
public final class PhotoFixtures {

    /** The media store: one SQLite table of image rows; files opened for writing go to the cache dir. */
    public static class MediaRows extends ContentProvider {
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images(_id integer primary key, _data text, mime_type text, _size integer, date_added integer, _display_name text)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            return db.query("images", p, sel, args, null, null, order);
        }
        @Override public Uri insert(Uri uri, ContentValues values) {
            ContentValues v = new ContentValues();
            for (String k : new String[]{"_data", "mime_type", "_size", "date_added", "_display_name"})
                if (values.containsKey(k)) v.put(k, values.getAsString(k));
            return ContentUris.withAppendedId(uri, db.insert("images", null, v));
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            File f = new File(getContext().getCacheDir(), "media_" + ContentUris.parseId(uri));
            db.execSQL("update images set _data=? where _id=?", new Object[]{f.getPath(), ContentUris.parseId(uri)});
            return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
        }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
        @Override public int delete(Uri uri, String s, String[] a) { return db.delete("images", "_id=" + ContentUris.parseId(uri), null); }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
    }

    /** FileProvider caches its roots per authority, and each Robolectric test has a data folder of its own. */
    public static void resetFileProvider() throws Exception {
        java.lang.reflect.Field cache = android.support.v4.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    public static MediaRows setUpMediaStore() {
        return Robolectric.setupContentProvider(MediaRows.class, "media");
    }

    /** A JPEG, red on the left third and blue on the rest, with green noise (over 10 KB at 200x200). */
    public static File image(String dir, String name, int w, int h) throws Exception {
        File d = new File(RuntimeEnvironment.getApplication().getFilesDir(), dir);
        d.mkdirs();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Random r = new Random(name.hashCode());
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, (x < w / 3 ? 0xFF0000 : 0xFF) | r.nextInt(256) << 8);
        File f = new File(d, name);
        ImageIO.write(img, "jpg", f);
        return f;
    }

    /** A media store row for a new image, added at the given time; returns its path. */
    public static String row(String dir, String name, int w, int h, long dateAdded) throws Exception {
        File f = image(dir, name, w, h);
        ContentValues v = new ContentValues();
        v.put("_data", f.getPath());
        v.put("mime_type", "image/jpeg");
        v.put("_size", f.length());
        v.put("date_added", dateAdded);
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return f.getPath();
    }

    /** {width, height, is JPEG} of an image file. */
    public static List<Object> bounds(String path) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        return List.of(o.outWidth, o.outHeight, "image/jpeg".equals(o.outMimeType));
    }

    /** Runs the main looper until cond holds, for at most 10 s. */
    public static boolean idleUntil(BooleanSupplier cond) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private PhotoFixtures() {}
}

package com.cyvirel.photo;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.cyvirel.photo.PhotoFixtures.*;
import static com.cyvirel.photo.utils.PhotoUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvirel.photo.activity.PhotoCropActivity;
import com.cyvirel.photo.activity.PhotoSelectActivity;
import com.cyvirel.photo.activity.RotateCropActivity;
import com.cyvirel.photo.activity.SelectPhotoActivity;
import com.cyvirel.photo.utils.ImageCacheImpl;
import com.cyvirel.photo.utils.ImageCompressUtil;
import com.cyvirel.photo.utils.LocalImageLoader;
import com.cyvirel.photo.utils.PhotoUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** P6 PhotoCropActivity and RotateCropActivity, P7 PhotoUtils, P8 LocalImageLoader, ImageCacheImpl, ImageCompressUtil. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoToolsTest {
    FragmentActivity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** The next screen started, past the system's permission prompts. */
    IntentForResult started() {
        IntentForResult i;
        do i = shadowOf(host).getNextStartedActivityForResult();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.intent.getAction()));
        return i;
    }

    IntentForResult next(Class<?> screen, int requestCode) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        IntentForResult started = started();
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        return started;
    }

    @Test
    public void takePhotoAsksForCameraThenShootsIntoTheProviderUri() throws Exception {
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        PhotoUtils photos = new PhotoUtils(host);
        photos.takePhoto();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, asked.requestedPermissions);
        shadowOf(host.getApplication()).grantPermissions(CAMERA);
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        IntentForResult camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(CAMERA_CODE, camera.requestCode);
        Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.cyvirel.mobileoa.web.webcloud.provider", target.getAuthority());
        try (OutputStream out = host.getContentResolver().openOutputStream(target)) {   // the camera writes
            out.write(new byte[]{1, 2, 3});
        }
        List<String> shot = photos.onActivityResult(CAMERA_CODE, Activity.RESULT_OK, null);
        assertEquals(3, new File(shot.get(0)).length());
        assertTrue(photos.onActivityResult(CAMERA_CODE, Activity.RESULT_CANCELED, null).isEmpty());
    }

    @Test
    public void cameraDeniedForGoodLeadsToTheSettingsScreen() {
        new PhotoUtils(host).takePhoto();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().intent.getAction());
    }

    @Test
    public void pickAlbumThenCropEachImageIntoItsTarget() throws Exception {
        shadowOf(host.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        PhotoUtils photos = new PhotoUtils(host);
        photos.pickAlbum();
        next(PhotoSelectActivity.class, PHOTO_CODE);
        ArrayList<String> picked = new ArrayList<>(List.of(halves("c1.jpg"), image("c", "c2.jpg", 60, 90).getPath()));
        assertEquals(picked, photos.onActivityResult(PHOTO_CODE, Activity.RESULT_OK, new Intent().putExtra("data", picked)));

        photos.cropImage(40, 40);
        PhotoCropActivity crop = Robolectric.buildActivity(PhotoCropActivity.class, next(PhotoCropActivity.class, CROP_CODE).intent).setup().get();
        TextView title = crop.findViewById(R.id.tv_crop_title);
        assertEquals("图片裁剪(1/2)", title.getText().toString());
        crop.findViewById(R.id.tv_crop_over).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("图片裁剪(2/2)", title.getText().toString());
        crop.findViewById(R.id.tv_crop_over).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        List<String> out = photos.onActivityResult(CROP_CODE, Activity.RESULT_OK, null);
        assertEquals(2, out.size());
        Bitmap first = BitmapFactory.decodeFile(out.get(0));     // the middle square of a red|blue image
        assertEquals(40, first.getWidth());
        assertEquals(40, first.getHeight());
        assertTrue(Color.red(first.getPixel(5, 20)) > 200 && Color.blue(first.getPixel(35, 20)) > 200);

        photos.cropImageWithRotate(40, 40);                       // one target per image; the first one is cropped
        IntentForResult rotate = next(RotateCropActivity.class, CROP_CODE);
        assertEquals(2, photos.getCropImgList().size());
        assertEquals(picked.get(0), rotate.intent.getStringExtra("inputPath"));
        RotateCropActivity giveUp = Robolectric.buildActivity(RotateCropActivity.class, rotate.intent).setup().get();
        giveUp.findViewById(R.id.tv_rotate_give_up).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(giveUp).getResultCode());
        assertTrue(photos.onActivityResult(CROP_CODE, shadowOf(giveUp).getResultCode(), null).isEmpty());

        Intent unequal = new Intent(host, PhotoCropActivity.class).putExtra("inputPath", picked)
                .putExtra("outputPath", new ArrayList<>(List.of("x.jpg"))).putExtra("outputX", 9).putExtra("outputY", 9);
        PhotoCropActivity none = Robolectric.buildActivity(PhotoCropActivity.class, unequal).setup().get();
        none.findViewById(R.id.tv_crop_over).performClick();
        assertEquals("图片裁剪", ((TextView) none.findViewById(R.id.tv_crop_title)).getText().toString());
        assertFalse(none.isFinishing());

        PhotoUtils onlySelect = new PhotoUtils(host, 3, true);
        onlySelect.setMax(0);                                     // ignored
        onlySelect.pickAlbum();
        Intent select = next(SelectPhotoActivity.class, 1089).intent;
        assertEquals(3, select.getIntExtra("the_max_photos_that_you_can_select", 0));
        assertTrue(select.getBooleanExtra("only_select", false));
    }

    /** A 120x60 JPEG, red on the left, blue on the right. */
    static String halves(String name) throws Exception {
        File f = image("c", name, 120, 60);
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(120, 60, java.awt.image.BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 120; x++) for (int y = 0; y < 60; y++) img.setRGB(x, y, x < 60 ? 0xFF0000 : 0x0000FF);
        javax.imageio.ImageIO.write(img, "jpg", f);
        return f.getPath();
    }

    static int width(ImageView v) {
        Bitmap b = v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b == null ? -1 : b.getWidth();
    }

    @Test
    public void loaderDecodesOffTheMainThreadIntoTheViewStillAskingForThatPath() throws Exception {
        LocalImageLoader.getInstance().clearCacheMemory();
        LocalImageLoader loader = LocalImageLoader.getInstance();
        String big = image("l", "big.jpg", 1200, 900).getPath(), small = image("l", "small.jpg", 200, 100).getPath();
        ImageView view = new ImageView(host);
        host.setContentView(view);
        loader.display(big, view);
        assertEquals(-1, width(view));
        loader.display(small, view);                          // the view now wants the small one
        assertTrue(idleUntil(() -> width(view) == 200));
        loader.display(big, view);                            // sample size 4, then scaled to 256 and kept on disk
        assertTrue(idleUntil(() -> width(view) == 256));
        File disk = new File(android.os.Environment.getExternalStorageDirectory(), "ImageLoaderCache/cache");
        assertTrue(new File(disk, loader.md5(big.getBytes())).exists());
        assertFalse(new File(disk, loader.md5(small.getBytes())).exists());

        loader.displayOriginal(big, view);                    // the thumbnail at once, the original (up to 800) later
        assertEquals(256, width(view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(idleUntil(() -> width(view) == 1200));

        ImageCacheImpl cache = new ImageCacheImpl(0.1f);
        Bitmap one = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), two = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        cache.put("k", one);
        cache.put("k", two);                                  // the first entry stays
        assertSame(one, cache.get("k"));
        cache.clear();
        cache.put("k", two);
        assertNull(cache.get("k"));

        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(ImageCompressUtil.compress(image("l", "huge.jpg", 2100, 1000).getPath()), o);
        assertEquals(1050, o.outWidth);
        assertEquals("image/jpeg", o.outMimeType);
        assertNull(ImageCompressUtil.compress(big + ".missing"));
    }
}

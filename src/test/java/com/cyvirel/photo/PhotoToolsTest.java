/*
 * Tests the photo utilities against a bare FragmentActivity host. PhotoUtils asks for permissions,
 * starts the camera, the album pickers and the crop screens for result, and turns the results
 * passed to its onActivityResult into lists of file paths. The host never runs those screens, so
 * each test reads the started intent, builds the screen from it where needed, and feeds the result
 * back by hand. The last test drives LocalImageLoader through its background decode and disk
 * cache, then checks ImageCacheImpl and ImageCompressUtil on small images.
 */
package com.cyvirel.photo;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.cyvirel.photo.PhotoFixtures.*;
import static com.cyvirel.photo.utils.PhotoUtils.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.*;
import android.os.*;
import android.provider.*;
import android.support.v4.app.*;
import android.support.v7.app.AlertDialog;
import android.widget.*;
import com.cyvirel.photo.activity.*;
import com.cyvirel.photo.model.*;
import com.cyvirel.photo.utils.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.*;
import java.io.*;
import java.time.*;
import java.util.*;

/** PhotoCropActivity and RotateCropActivity, PhotoUtils, LocalImageLoader, ImageCacheImpl and ImageCompressUtil. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoToolsTest {
    /**
     * A fresh host for each test; it receives the permission requests and the
     * startActivityForResult calls.
     */
    FragmentActivity host;

    @Before
    public void setUp() throws Exception {
        // Clearing FileProvider's per-authority roots keeps provider URIs pointing into this
        // test's own data folder.
        PhotoFixtures.resetFileProvider();
        host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** The next screen started, past the system's permission prompts. */
    IntentForResult started() {
        // Robolectric records each permission prompt as a started activity with the
        // REQUEST_PERMISSIONS action. The loop skips those and returns the first other one, or
        // null when none is left.
        IntentForResult i;
        do i = shadowOf(host).getNextStartedActivityForResult();
        while (i != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(i.intent.getAction()));
        return i;
    }

    IntentForResult next(Class<?> screen, int requestCode) {
        // Lets posted work run for 100 ms, then checks the started screen's class and request code
        // before returning it.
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
        // Only CAMERA is asked for. Granting it and reporting 0, which is PERMISSION_GRANTED, lets
        // the camera intent go out.
        assertArrayEquals(new String[]{CAMERA}, asked.requestedPermissions);
        shadowOf(host.getApplication()).grantPermissions(CAMERA);
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        IntentForResult camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(CAMERA_CODE, camera.requestCode);
        // The output target is a content URI under the app's provider authority rather than a
        // file: URI.
        Uri target = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.cyvirel.mobileoa.web.webcloud.provider", target.getAuthority());
        try (OutputStream out = host.getContentResolver().openOutputStream(target)) {   // the camera writes
            out.write(new byte[]{1, 2, 3});
        }
        // The camera result maps the URI back to a file path whose file holds the 3 bytes written
        // through it. A cancelled result gives an empty list.
        List<String> shot = photos.onActivityResult(CAMERA_CODE, Activity.RESULT_OK, null);
        assertEquals(3, new File(shot.get(0)).length());
        assertTrue(photos.onActivityResult(CAMERA_CODE, Activity.RESULT_CANCELED, null).isEmpty());
    }

    @Test
    public void cameraDeniedForGoodLeadsToTheSettingsScreen() {
        new PhotoUtils(host).takePhoto();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        PermissionsRequest asked = shadowOf(host).getLastRequestedPermission();
        // -1 is PERMISSION_DENIED. With no rationale set for CAMERA, the denial brings up the
        // settings dialog.
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button starts the app details settings screen.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().intent.getAction());
    }

    @Test
    public void pickAlbumThenCropEachImageIntoItsTarget() throws Exception {
        // Storage is granted beforehand, so pickAlbum starts the picker with PHOTO_CODE without a
        // prompt.
        shadowOf(host.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        PhotoUtils photos = new PhotoUtils(host);
        photos.pickAlbum();
        next(PhotoSelectActivity.class, PHOTO_CODE);
        ArrayList<String> picked = new ArrayList<>(List.of(image("c", "c1.jpg", 120, 60).getPath(), image("c", "c2.jpg", 60, 90).getPath()));
        // For PHOTO_CODE the paths in the data extra come back unchanged, and PhotoUtils keeps
        // them for the crop calls that follow.
        assertEquals(picked, photos.onActivityResult(PHOTO_CODE, Activity.RESULT_OK, new Intent().putExtra("data", picked)));

        photos.cropImage(40, 40);
        // cropImage sends both kept paths to one crop screen. The title counts 1/2, and each press
        // of the finish button moves to the next image until the second press finishes the
        // activity with RESULT_OK.
        PhotoCropActivity crop = Robolectric.buildActivity(PhotoCropActivity.class, next(PhotoCropActivity.class, CROP_CODE).intent).setup().get();
        TextView title = crop.findViewById(R.id.tv_crop_title);
        assertEquals("图片裁剪(1/2)", title.getText().toString());
        crop.findViewById(R.id.tv_crop_over).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("图片裁剪(2/2)", title.getText().toString());
        crop.findViewById(R.id.tv_crop_over).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop result yields one 40 by 40 JPEG per image.
        List<String> out = photos.onActivityResult(CROP_CODE, Activity.RESULT_OK, null);
        assertEquals(2, out.size());
        assertEquals(List.of(40, 40, true), bounds(out.get(1)));
        Bitmap first = BitmapFactory.decodeFile(out.get(0));     // the middle square of a 1/3 red|blue image
        // c1 is 120 by 60, so the middle square spans x 30 to 90 and is scaled by 40/60. Source
        // red at x 30 to 39 lands at 0 to 6, and x = 12 maps to source 48, in the blue. The
        // thresholds leave room for the green noise.
        assertTrue(Color.red(first.getPixel(1, 20)) > 180 && Color.blue(first.getPixel(12, 20)) > 180);

        photos.cropImageWithRotate(40, 40);                       // one target per image; the first one is cropped
        IntentForResult rotate = next(RotateCropActivity.class, CROP_CODE);
        // Two targets are prepared, one per picked image, and the rotate screen opens on the first
        // input.
        assertEquals(2, photos.getCropImgList().size());
        assertEquals(picked.get(0), rotate.intent.getStringExtra("inputPath"));
        RotateCropActivity giveUp = Robolectric.buildActivity(RotateCropActivity.class, rotate.intent).setup().get();
        giveUp.findViewById(R.id.tv_rotate_give_up).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(giveUp).getResultCode());
        // Giving up returns RESULT_CANCELED, and PhotoUtils reports an empty list for it.
        assertTrue(photos.onActivityResult(CROP_CODE, shadowOf(giveUp).getResultCode(), null).isEmpty());

        Intent unequal = new Intent(host, PhotoCropActivity.class).putExtra("inputPath", picked)
                .putExtra("outputPath", new ArrayList<>(List.of("x.jpg"))).putExtra("outputX", 9).putExtra("outputY", 9);
        // With two inputs but a single output path, the finish press leaves the title without a
        // counter and the screen open.
        PhotoCropActivity none = Robolectric.buildActivity(PhotoCropActivity.class, unequal).setup().get();
        none.findViewById(R.id.tv_crop_over).performClick();
        assertEquals("图片裁剪", ((TextView) none.findViewById(R.id.tv_crop_title)).getText().toString());
        assertFalse(none.isFinishing());

        PhotoUtils onlySelect = new PhotoUtils(host, 3, true);
        onlySelect.setMax(0);                                     // ignored
        onlySelect.pickAlbum();
        // The only-select PhotoUtils opens SelectPhotoActivity with request code 1089, passing its
        // max of 3 and the only_select flag.
        Intent select = next(SelectPhotoActivity.class, 1089).intent;
        assertEquals(3, select.getIntExtra("the_max_photos_that_you_can_select", 0));
        assertTrue(select.getBooleanExtra("only_select", false));
        ArrayList<PhotoViewObj> chosen = new ArrayList<>(List.of(new PhotoViewObj(picked.get(1), true)));
        // The result is read from return_data as PhotoViewObj entries; their paths are both
        // returned and kept as getImgPath.
        assertEquals(List.of(picked.get(1)), onlySelect.onActivityResult(1089, Activity.RESULT_OK, new Intent().putExtra("return_data", chosen)));
        assertEquals(List.of(picked.get(1)), onlySelect.getImgPath());
        onlySelect.clearList();
        onlySelect.cropImageWithRotate(40, 40);                  // nothing to crop
        // After clearList there are no paths, so cropImageWithRotate starts nothing.
        assertNull(started());
    }

    static int width(ImageView v) {
        // Width of the bitmap the view shows, or -1 while it shows none.
        Bitmap b = v.getDrawable() == null ? null : ((BitmapDrawable) v.getDrawable()).getBitmap();
        return b == null ? -1 : b.getWidth();
    }

    @Test
    public void loaderDecodesOffTheMainThreadIntoTheViewStillAskingForThatPath() throws Exception {
        // The loader is a shared instance, so its memory cache is emptied first to keep bitmaps
        // from other tests out.
        LocalImageLoader.getInstance().clearCacheMemory();
        LocalImageLoader loader = LocalImageLoader.getInstance();
        String big = image("l", "big.jpg", 1200, 900).getPath(), small = image("l", "small.jpg", 200, 100).getPath();
        ImageView view = new ImageView(host);
        host.setContentView(view);
        loader.display(big, view);
        // display decodes off the main thread, so right after the call the view still has no
        // bitmap.
        assertEquals(-1, width(view));
        loader.display(small, view);                          // the view now wants the small one
        // Once asked for small, the view ends at width 200; the decode of big, which finishes for
        // a view now wanting another path, is not set on it.
        assertTrue(idleUntil(() -> width(view) == 200));
        loader.display(big, view);                            // sample size 4, then scaled to 256 and kept on disk
        assertTrue(idleUntil(() -> width(view) == 256));
        File disk = new File(android.os.Environment.getExternalStorageDirectory(), "ImageLoaderCache/cache");
        // Disk entries are named by the loader's md5 of the path bytes. An entry exists for big
        // but not for small.
        assertTrue(new File(disk, loader.md5(big.getBytes())).exists());
        assertFalse(new File(disk, loader.md5(small.getBytes())).exists());

        loader.displayOriginal(big, view);                    // the thumbnail at once, the original (up to 800) later
        // displayOriginal sets the cached 256-wide thumbnail synchronously, then later replaces it
        // with the 1200-wide decode.
        assertEquals(256, width(view));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(idleUntil(() -> width(view) == 1200));

        ImageCacheImpl cache = new ImageCacheImpl(0.1f);
        Bitmap one = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), two = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Two 4 by 4 bitmaps are put under one key in a cache sized by the fraction 0.1.
        cache.put("k", one);
        cache.put("k", two);                                  // the first entry stays
        assertSame(one, cache.get("k"));
        cache.clear();
        cache.put("k", two);
        assertNull(cache.get("k"));

        // A 2100 by 1000 image comes out halved to 1050 by 500 and still a JPEG; a path to a
        // missing file gives null.
        assertEquals(List.of(1050, 500, true), bounds(ImageCompressUtil.compress(image("l", "huge.jpg", 2100, 1000).getPath())));
        assertNull(ImageCompressUtil.compress(big + ".missing"));
    }
}

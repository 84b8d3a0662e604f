/*
 * Drives the photo viewers under Robolectric with real JPEG files from PhotoFixtures:
 * PreviewPhotoActivity's pager and dot indicator, the EnlargeAdapter and PreviewAdapter pagers
 * that reuse three views, and ShowPhotosActivity paging local and HTTP-served images through
 * PrePhotoFragment pages. filledDots reads the indicator by its pixels, and drag feeds a synthetic
 * vertical drag straight to a view. The tests wait with idleUntil until each PrePhotoFragment
 * reports isLoadFinish before they read its views. One test serves an image from a local
 * HttpServer and counts the saved rows in the test media store.
 */
package com.cyvirel.photo;

import static com.cyvirel.photo.PhotoFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.content.*;
import android.database.*;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.*;
import android.os.*;
import android.provider.*;
import android.support.v4.app.*;
import android.support.v4.view.*;
import android.view.*;
import android.widget.*;
import com.cyvirel.photo.activity.*;
import com.cyvirel.photo.adapter.*;
import com.cyvirel.photo.model.*;
import com.cyvirel.photo.widget.*;
import com.sun.net.httpserver.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;

/** PreviewPhotoActivity, and ShowPhotosActivity with PrePhotoFragment. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest {

    /**
     * Three 50x50 images opened at position 2: the pager starts on the last page, and the filled
     * dot follows the pager both at start and after a later page change.
     */
    @Test
    public void previewShowsPagesFromPositionWithDots() throws Exception {
        ArrayList<PreviewViewObj> urls = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            String p = image("p", i + ".jpg", 50, 50).getPath();
            urls.add(new PreviewViewObj(p, p));
        }
        // "urls_data" and "position" are the extras the activity is started with here; position 2
        // is the last of the three pages.
        PreviewPhotoActivity a = Robolectric.buildActivity(PreviewPhotoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreviewPhotoActivity.class)
                        .putExtra("urls_data", urls).putExtra("position", 2)).setup().get();
        ViewPager vp = a.findViewById(R.id.vp_content);
        assertEquals(3, vp.getAdapter().getCount());
        assertEquals(2, vp.getCurrentItem());
        CirclePageIndicator dots = a.findViewById(R.id.cpi_indicator);
        // Only the third sample point is filled, so only the dot of page 2 is drawn as selected.
        assertEquals(List.of(false, false, true), filledDots(dots, 3));
        vp.setCurrentItem(0);
        assertEquals(List.of(true, false, false), filledDots(dots, 3));
    }

    /**
     * Runs twice, with EnlargeAdapter over PhotoViewObj items first and then PreviewAdapter over
     * PreviewViewObj items, each given only three inflated views for eight pages.
     */
    @Test
    public void pagersOfThreeViewsTurnBackWithoutLosingAPage() throws Exception {
        Activity a = Robolectric.setupActivity(Activity.class);
        String p = image("t", "t.jpg", 50, 50).getPath();
        List<PhotoViewObj> photos = new ArrayList<>();
        ArrayList<PreviewViewObj> urls = new ArrayList<>();
        for (int i = 0; i < 8; i++) { photos.add(new PhotoViewObj(p, false)); urls.add(new PreviewViewObj(p, p)); }
        for (int i = 0; i < 2; i++) {
            List<View> views = new ArrayList<>();
            for (int v = 0; v < 3; v++) views.add(a.getLayoutInflater().inflate(R.layout.photo_item_viewpage_image, null));
            ViewPager vp = new ViewPager(a);
            a.setContentView(vp);
            vp.setAdapter(i == 0 ? new EnlargeAdapter(views, photos) : new PreviewAdapter(a, views, urls));
            // Page 5 plus one neighbour on each side (ViewPager's default offscreen limit of 1)
            // uses all three views once the looper has run.
            vp.setCurrentItem(5);
            shadowOf(Looper.getMainLooper()).idle();
            vp.setCurrentItem(4, false);                 // page 3 takes the view of page 6
            // Exactly three children after moving back to page 4 means the recycled view was added
            // back and no page was dropped or added twice.
            assertEquals(3, vp.getChildCount());
        }
    }

    @Test
    public void showPhotosKeepsItsPageAndClosesOnPullDownAfterRecreation() throws Exception {
        // A 200x100 image listed twice; page 1 of 2 is selected before the activity is recreated.
        String p = image("s", "wide.jpg", 200, 100).getPath();
        ActivityController<ShowPhotosActivity> c = Robolectric.buildActivity(ShowPhotosActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShowPhotosActivity.class).putStringArrayListExtra("imgList", new ArrayList<>(List.of(p, p)))).setup();
        ((ViewPager) c.get().findViewById(R.id.vp_preview_container)).setCurrentItem(1);
        ShowPhotosActivity a = c.recreate().get();
        // The index is 1-based, so position 1 of 2 reads "2/2" and survives recreation.
        assertEquals("2/2", ((TextView) a.findViewById(R.id.tv_image_index)).getText().toString());
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (f instanceof PrePhotoFragment) assertTrue(idleUntil(((PrePhotoFragment) f)::isLoadFinish));
        View pull = a.findViewById(R.id.rl_nested_container);
        // A drag of half the container's height is enough to finish the activity.
        drag(pull, pull.getHeight() / 2f);
        assertTrue(a.isFinishing());
    }

    /**
     * Draws the indicator into a bitmap and samples n points on its horizontal midline at x =
     * width*(2i+1)/(2n), the centre of each of n equal slices; for a width of 90 and n = 3 that is
     * x = 15, 45 and 75. A sampled pixel counts as filled when it is not 0, i.e. not fully
     * transparent. The check only works when the dots are spread evenly across the view's width.
     */
    static List<Boolean> filledDots(View dots, int n) {
        Bitmap bm = Bitmap.createBitmap(dots.getWidth(), dots.getHeight(), Bitmap.Config.ARGB_8888);
        dots.draw(new Canvas(bm));
        List<Boolean> filled = new ArrayList<>();
        for (int i = 0; i < n; i++) filled.add(bm.getPixel(dots.getWidth() * (2 * i + 1) / (2 * n), dots.getHeight() / 2) != 0);
        return filled;
    }

    /**
     * Down at (50, 50), moves to half and then all of dy, and up, 10 ms apart and sharing one down
     * time; the events go to the view itself, not through the activity.
     */
    static void drag(View v, float dy) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 50, 50 + dy / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 50, 50 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 50, 50 + dy, 0));
    }

    /**
     * A 40x1000 image, a 200x100 image and an HTTP URL serving the 200x100 bytes, opened on item 1
     * with long click enabled.
     */
    @Test
    public void showPhotosPagesLongAndShortImagesSavesAndClosesOnPullDown() throws Exception {
        SQLiteDatabase media = setUpMediaStore().db;
        String tall = image("s", "tall.jpg", 40, 1000).getPath(), wide = image("s", "wide.jpg", 200, 100).getPath();
        byte[] served = Files.readAllBytes(new File(wide).toPath());
        // Port 0 takes a free port; the handler sends the fixed length, writes the bytes and
        // closes the exchange.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img.jpg", x -> { x.sendResponseHeaders(200, served.length); x.getResponseBody().write(served); x.close(); });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img.jpg";
            ShowPhotosActivity a = Robolectric.buildActivity(ShowPhotosActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), ShowPhotosActivity.class)
                            .putStringArrayListExtra("imgList", new ArrayList<>(List.of(tall, wide, url)))
                            .putExtra("currentItem", 1).putExtra("is_enable_long_click", true)).setup().get();
            TextView index = a.findViewById(R.id.tv_image_index);
            assertEquals("2/3", index.getText().toString());
            List<PrePhotoFragment> pages = new ArrayList<>();
            for (Fragment f : a.getSupportFragmentManager().getFragments())
                if (f instanceof PrePhotoFragment) pages.add((PrePhotoFragment) f);
            assertEquals(3, pages.size());
            for (PrePhotoFragment page : pages) assertTrue(idleUntil(page::isLoadFinish));
            int tallPages = 0;
            View widePage = null;
            for (PrePhotoFragment page : pages) {
                boolean large = page.getView().findViewById(R.id.largeImageView).getVisibility() == View.VISIBLE;
                // Each page shows exactly one of largeImageView and imagesView; only the tall
                // image takes largeImageView.
                assertNotEquals(large, page.getView().findViewById(R.id.imagesView).getVisibility() == View.VISIBLE);
                // widePage keeps the last page seen that uses imagesView.
                if (large) tallPages++; else widePage = page.getView();
            }
            assertEquals(1, tallPages);

            a.findViewById(R.id.iv_download).performClick();
            // Waits until the latest toast shows the expected save text, after which the media
            // store holds exactly one row.
            assertTrue(idleUntil(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
            assertEquals(1, DatabaseUtils.queryNumEntries(media, "images"));
            // A DOWN with no UP, then the looper clock moves on 1 s, past the long-press timeout,
            // so the save dialog opens.
            View photo = widePage.findViewById(R.id.imagesView);       // a long press, as its gesture detector sees it
            // The press is only sent once the image has loaded into the view.
            assertTrue(idleUntil(() -> ((android.widget.ImageView) photo).getDrawable() != null));
            long t = SystemClock.uptimeMillis();
            photo.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            ShadowDialog.getLatestDialog().findViewById(R.id.tv_save).performClick();
            // Saving from the dialog adds a second row.
            assertTrue(idleUntil(() -> DatabaseUtils.queryNumEntries(media, "images") == 2));

            ((ViewPager) a.findViewById(R.id.vp_preview_container)).setCurrentItem(2);
            assertEquals("3/3", index.getText().toString());
            View pull = a.findViewById(R.id.rl_nested_container);
            // A drag of a twelfth of the height neither finishes the activity nor hides the
            // indicator container, while half the height does, so the close threshold lies between
            // the two.
            drag(pull, pull.getHeight() / 12f);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse(a.isFinishing());
            assertEquals(View.VISIBLE, a.findViewById(R.id.ll_indicator_container).getVisibility());
            drag(pull, pull.getHeight() / 2f);
            assertTrue(a.isFinishing());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }
}

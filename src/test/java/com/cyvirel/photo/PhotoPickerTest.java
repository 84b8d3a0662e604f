/*
 * Exercises the photo pickers end to end on a media store that setUp fills with four JPEG rows: a
 * tiny one and then a1 and a2 in album A, and b1 in album B, with date_added falling from 4 to 1.
 * The tests build each activity from an intent carrying the extras the pickers read. They click
 * cells, check marks and buttons, then read the counters in the text views and the result each
 * activity sets. Results from the preview and crop screens are handed back to the selector by hand
 * with receiveResult, which is how the selector's finishing path is reached.
 */
package com.cyvirel.photo;

import static com.cyvirel.photo.PhotoFixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.os.*;
import android.support.v7.widget.*;
import android.view.*;
import android.widget.*;
import com.cyvirel.photo.activity.*;
import com.cyvirel.photo.cache.*;
import com.cyvirel.photo.model.*;
import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.*;
import java.io.*;
import java.time.*;
import java.util.*;

/** SelectPhotoActivity, PhotoSelectActivity and EnlargeFigureActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoPickerTest {
    /**
     * Paths of the three rows large enough for the grid, kept for comparing with returned
     * selections.
     */
    Application app;
    String a1, a2, b1;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        setUpMediaStore();
        row("A", "tiny.jpg", 8, 8, 4);                 // under 10 KB: in its album, not in the grid
        a1 = row("A", "a1.jpg", 300, 200, 3);
        a2 = row("A", "a2.jpg", 200, 200, 2);
        b1 = row("B", "b1.jpg", 200, 200, 1);
    }

    /**
     * Makes SelectPhotoActivity the target of the given extras intent and runs it through setup,
     * so it is created, started and resumed.
     */
    SelectPhotoActivity select(Intent extras) {
        return Robolectric.buildActivity(SelectPhotoActivity.class, extras.setClass(app, SelectPhotoActivity.class)).setup().get();
    }

    /**
     * Reads the return_data extra of the result intent as a list of PhotoViewObj and collects
     * their paths in list order.
     */
    static List<String> chosen(Activity a) {
        List<String> paths = new ArrayList<>();
        for (PhotoViewObj p : (List<PhotoViewObj>) shadowOf(a).getResultIntent().getSerializableExtra("return_data")) paths.add(p.getPath());
        return paths;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void selectPhotoUpToMaxAlbumsPreviewAndFinish() {
        SelectPhotoActivity a = select(new Intent().putExtra("the_max_photos_that_you_can_select", 2));
        GridView grid = a.findViewById(R.id.gv_photo_list);
        ListAdapter cells = grid.getAdapter();
        // Four cells: the camera cell at position 0 plus a1, a2 and b1, with the tiny image left
        // out.
        assertEquals(4, cells.getCount());
        assertNotNull(cells.getView(0, null, grid).findViewById(R.id.iv_take_photo_icon));
        assertEquals("完成(0/2)", text(a, R.id.tv_finish));
        assertFalse(a.findViewById(R.id.tv_preview_photo).isEnabled());
        // Positions 3 and 1 select b1 and a1. The third click, on a2, would exceed the maximum of
        // two and only raises a toast.
        for (int pos : new int[]{3, 1, 2}) cells.getView(pos, null, grid).findViewById(R.id.iv_select_or_not).performClick();
        assertEquals("最多只能选取2张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("完成(2/2)", text(a, R.id.tv_finish));
        assertEquals("预览(2)", text(a, R.id.tv_preview_photo));

        a.findViewById(R.id.tv_all_photo).performClick();
        ListView albums = a.findViewById(R.id.lv_all_photo);
        // Advancing 500 ms of looper time lets the album list's layout change run to its end,
        // leaving a bottom margin of 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, ((RelativeLayout.LayoutParams) albums.getLayoutParams()).bottomMargin);
        // There are three album entries; picking the one at position 2 narrows the grid to two
        // cells.
        assertEquals(3, albums.getAdapter().getCount());
        albums.performItemClick(null, 2, 2);
        assertEquals(2, grid.getAdapter().getCount());

        a.findViewById(R.id.tv_preview_photo).performClick();
        IntentForResult preview = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(EnlargeFigureActivity.class.getName(), preview.intent.getComponent().getClassName());
        // Finishing returns the selections in click order, b1 then a1, even though the grid was
        // narrowed in between.
        a.findViewById(R.id.tv_finish).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(List.of(b1, a1), chosen(a));
    }

    @Test
    public void enlargeFigurePagesSelectsWithinMaxAndFinishes() {
        SelectPhotoActivity a = select(new Intent().putExtra("the_max_photos_that_you_can_select", 1));
        GridView grid = a.findViewById(R.id.gv_photo_list);
        // The cached list and the two faked results stand for a photo just taken and a closed
        // preview, as the selector sees them on return. Any screen those results start is popped
        // off, so the next one read is the preview opened by the grid click.
        PhotoCacheUtils.getInstance().setCacheImageList(new ArrayList<>(List.of(a2)));
        shadowOf(a).callOnActivityResult(2011, Activity.RESULT_OK, null);     // a photo taken, its preview closed
        shadowOf(a).callOnActivityResult(4, Activity.RESULT_CANCELED, null);
        shadowOf(a).getNextStartedActivityForResult();
        grid.performItemClick(null, 2, 2);             // grid position 2 is photo 1, past the camera cell
        IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
        EnlargeFigureActivity e = Robolectric.buildActivity(EnlargeFigureActivity.class, open.intent).setup().get();
        // The preview numbers its pages from 1 over the three grid photos, so the photo clicked
        // shows as 2/3.
        assertEquals("2/3", text(e, R.id.tv_current_position));
        ImageView check = e.findViewById(R.id.iv_select_or_not);
        // Checking sets the selected mark and fills the one allowed slot.
        check.performClick();
        assertEquals(R.mipmap.photo_cb_select, shadowOf(check.getDrawable()).getCreatedFromResId());
        assertEquals("完成(1/1)", text(e, R.id.tv_preview_finish));
        check.performClick();                           // unchecks
        ((android.support.v4.view.ViewPager) e.findViewById(R.id.vp_content)).setCurrentItem(2);
        // Paging to item 2 shows 3/3, and the counter is back at 0/1 because the check was
        // cleared.
        assertEquals("3/3", text(e, R.id.tv_current_position));
        assertEquals("完成(0/1)", text(e, R.id.tv_preview_finish));

        View page = ((android.view.ViewGroup) e.findViewById(R.id.vp_content)).getChildAt(0);
        // Tapping the large image hides the chrome. After 500 ms the title's top margin is minus
        // 43.7 dp converted to pixels and rounded, and the controller bar is GONE.
        page.findViewById(R.id.iv_large_image).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        View title = e.findViewById(R.id.rl_enlarge_photo_title);
        float density = e.getResources().getDisplayMetrics().density;
        assertEquals(-Math.round(43.7f * density), ((RelativeLayout.LayoutParams) title.getLayoutParams()).topMargin);
        assertEquals(View.GONE, e.findViewById(R.id.rl_enlarge_photo_controller).getVisibility());

        e.findViewById(R.id.tv_preview_finish).performClick();   // none selected: the shown photo is taken
        assertEquals(-4097, shadowOf(e).getResultCode());
        // The selector accepts this result code from the preview and returns the photo on the
        // shown page, b1, as its selection.
        shadowOf(a).receiveResult(open.intent, -4097, null);
        assertEquals(List.of(b1), chosen(a));
    }

    @Test
    public void certificateModeCropsThroughRotateCropAndOnlySelectHasNoCamera() {
        File out = new File(app.getCacheDir(), "cert/out.jpg");
        out.getParentFile().mkdirs();
        // Certificate mode with an output path sends a grid click to the rotate-and-crop screen
        // instead of the preview. Position 1 is a1, the first photo after the camera cell.
        SelectPhotoActivity a = select(new Intent().putExtra("is_the_cert", true).putExtra("the_output_path", out.getPath()));
        ((GridView) a.findViewById(R.id.gv_photo_list)).performItemClick(null, 1, 1);
        IntentForResult crop = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RotateCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        assertEquals(a1, crop.intent.getStringExtra("inputPath"));
        RotateCropActivity r = Robolectric.buildActivity(RotateCropActivity.class, crop.intent).setup().get();
        r.findViewById(R.id.tv_rotate).performClick();
        // One rotation followed by the finish button writes a 400 by 400 JPEG to the output path.
        r.findViewById(R.id.tv_rotate_over).performClick();
        assertEquals(List.of(400, 400, true), bounds(out.getPath()));
        // Passing the crop screen's own result code and intent back makes the selector finish with
        // RESULT_OK and the output path under outputPath.
        shadowOf(a).receiveResult(crop.intent, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(out.getPath(), shadowOf(a).getResultIntent().getStringExtra("outputPath"));

        SelectPhotoActivity only = select(new Intent().putExtra("only_select", true));
        GridView grid = only.findViewById(R.id.gv_photo_list);
        // With only_select there is no camera cell: three cells, with a photo at position 0.
        // Clicking it opens the preview at extra_position 0.
        assertEquals(3, grid.getAdapter().getCount());
        assertNull(grid.getAdapter().getView(0, null, grid).findViewById(R.id.iv_take_photo_icon));
        grid.performItemClick(null, 0, 0);
        assertEquals(0, shadowOf(only).getNextStartedActivityForResult().intent.getIntExtra("extra_position", -1));
    }

    @Test
    public void photoSelectActivityReturnsPaths() {
        PhotoSelectActivity one = Robolectric.buildActivity(PhotoSelectActivity.class).setup().get();
        RecyclerView rv = one.findViewById(R.id.rv_photos);
        // Without extras the activity runs in single mode. Clicking a whole item returns at once
        // with that one path in the data list, here a2 at position 1.
        assertEquals(3, rv.getAdapter().getItemCount());
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(List.of(a2), shadowOf(one).getResultIntent().getStringArrayListExtra("data"));

        PhotoSelectActivity many = Robolectric.buildActivity(PhotoSelectActivity.class,
                new Intent(app, PhotoSelectActivity.class).putExtra("max", 2)).setup().get();
        RecyclerView grid = many.findViewById(R.id.rv_photos);
        // With max 2, the handles at 2 and 0 select b1 and a1, and the third, on a2, only toasts.
        // Idling after each click lets posted updates run before the next one.
        for (int pos : new int[]{2, 0, 1}) {
            grid.findViewHolderForAdapterPosition(pos).itemView.findViewById(R.id.iv_handle).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("您最多可以选取2张图片", ShadowToast.getTextOfLatestToast());
        // The OK button returns the selected paths in click order.
        many.findViewById(R.id.tv_select_ok).performClick();
        assertEquals(new ArrayList<>(List.of(b1, a1)), shadowOf(many).getResultIntent().getStringArrayListExtra("data"));

        PhotoSelectActivity back = Robolectric.buildActivity(PhotoSelectActivity.class).setup().get();
        // The left back button finishes with RESULT_CANCELED.
        back.findViewById(R.id.left).performClick();
        assertTrue(back.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(back).getResultCode());
    }
}

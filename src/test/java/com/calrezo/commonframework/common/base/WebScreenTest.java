/*
 * Tests WebActivityWithNoBar as a screen: how it builds the address it loads, its title stack and
 * back handling, its page-duration log and its image handler. Each test opens the screen through
 * WebPageFixture and plays the page or the system, feeding chrome-client and web-client callbacks,
 * activity results, EventBus posts and files on disk, then checks the URL loaded, toolbar views,
 * log lines or bridge answers. The token is set to "tk" before every test, so loaded URLs end with
 * token=tk.
 */
package com.calrezo.commonframework.common.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.R;
import com.calrezo.commonframework.common.base.model.Native2H5MsgModel;
import com.calrezo.commonframework.common.base.user.LocalInfoControlCenter;
import com.cyvirel.baseframework.common.utils.SharePreferenceUtils;
import com.cyvirel.photo.activity.PhotoSelectActivity;
import com.cyvirel.photo.cache.PhotoCacheUtils;
import com.cyvirel.photo.utils.PhotoUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

/** The web screen, and images from the page. */
@RunWith(RobolectricTestRunner.class)
public class WebScreenTest extends WebPageFixture {

    @Before
    public void setUp() throws Exception {
        // Resets the photo library's file-provider state so every test starts from the same photo
        // setup.
        com.cyvirel.photo.PhotoFixtures.resetFileProvider();
        LocalInfoControlCenter.INSTANCES.setToken("tk");
    }

    @Test
    public void urlParamsTargetParamAndInvalidUrl() {
        HashMap<String, String> params = new HashMap<>();
        params.put("name", "张 三");
        open(new Intent().putExtra("url", "https://m.example.com/a.html").putExtra("encode_param_map", params));
        // Values from encode_param_map are URL-encoded into the query (the space becomes "+",
        // Chinese characters become UTF-8 percent escapes), followed by token and env, with
        // env=idc for the env value in effect.
        assertEquals("https://m.example.com/a.html?name=%E5%BC%A0+%E4%B8%89&token=tk&env=idc", shadowOf(web).getLastLoadedUrl());

        // With only externalUrl in target_param, the external address is loaded instead of the url
        // extra.
        open(new Intent().putExtra("url", "https://m.example.com/a.html")
                .putExtra("target_param", "{\"externalUrl\":\"https://ext.example.com/b.html\"}"));
        assertEquals("https://ext.example.com/b.html?token=tk&env=idc", shadowOf(web).getLastLoadedUrl());
        // When target_param has both url and externalUrl, its url is loaded.
        open(new Intent().putExtra("target_param", "{\"url\":\"https://m.example.com/c.html\",\"externalUrl\":\"https://x.example.com\"}"));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://m.example.com/c.html?"));

        // An address that is not a URL shows the "无效地址" toast and finishes the screen.
        open("not a url");
        assertEquals("无效地址", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void titlesStackBackPopsThemAndCloseShowsWhileThePageCanGoBack() {
        open("https://m.example.com/a.html");
        TextView title = activity.getToolbar().findViewById(R.id.tool_bar_center);
        View close = activity.findViewById(R.id.tv_close);
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "首页");
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "详情");
        // The toolbar shows the newest title received.
        assertEquals("详情", title.getText().toString());
        shadowOf(web).setCanGoBack(true);
        // The close button is shown when a page finishes while the web view can still go back.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://m.example.com/b.html");
        assertEquals(View.VISIBLE, close.getVisibility());

        // Back pops the newest title and goes back in the web view's history without finishing the
        // screen.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("首页", title.getText().toString());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed(); // one title left, but history can still go back
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Once history cannot go back, a finished page hides the close button and back finishes
        // the screen.
        shadowOf(web).setCanGoBack(false);
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://m.example.com/a.html");
        assertEquals(View.GONE, close.getVisibility());
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addItemsPageRecordsItsDurationAndANotificationRefreshesThePage() {
        // The stored login phone is logged as userid when the screen is destroyed.
        SharePreferenceUtils.setValue(RuntimeEnvironment.getApplication(), "token", "tk");
        SharePreferenceUtils.setValue(RuntimeEnvironment.getApplication(), "login_phone", "13800000000");
        open("https://m.example.com/m-store/assets/pages/addItems/additems.html");
        // A Native2H5MsgModel posted on EventBus reaches the page as a refreshHandler message.
        EventBus.getDefault().post(new Native2H5MsgModel("changed", null));
        assertEquals("refreshHandler", lastMessage(web).getString("handlerName"));

        activity.findViewById(R.id.tv_close).performClick();
        assertTrue(activity.isFinishing());
        // Destroying the screen writes the duration log line and unregisters the activity from
        // EventBus.
        controller.destroy();
        String logged = null;
        // Keeps the last line logged under the tag, which must be the duration record.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EAClickAgent")) {
            logged = item.msg;
        }
        assertTrue(logged, logged.startsWith("A_PAGE_DURATION "));
        // After the "A_PAGE_DURATION " prefix the line is a JSON object of attributes: userid, url
        // and duration.
        JSONObject attrs = JSONObject.parseObject(logged.substring("A_PAGE_DURATION ".length()));
        assertEquals("13800000000", attrs.getString("userid"));
        assertTrue(attrs.getString("url").contains("additems.html"));
        assertTrue(attrs.getLongValue("duration") >= 0);
        assertFalse(EventBus.getDefault().isRegistered(activity));
    }

    /**
     * Writes an all-black 40 by 30 JPEG to the file, creating missing parent directories first,
     * and returns its path.
     */
    static String jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file.getPath();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void albumAndCameraImagesReachThePage() throws Exception {
        open("https://m.example.com/a.html");
        // With both permissions granted, the handler starts the picker or the camera at once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        String album = post("imageHandler", "album", "{}");
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PhotoSelectActivity.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(PhotoUtils.PHOTO_CODE, pick.requestCode);
        ArrayList<String> picked = new ArrayList<>();
        picked.add(jpeg(new File(activity.getFilesDir(), "p/a1.jpg")));
        // The picker returns its paths in the "data" extra; each chosen image is answered as a
        // base64 JPEG data URL.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra("data", picked));
        JSONObject answer = answer(album);
        assertEquals(0, answer.getIntValue("state"));
        assertTrue(answer.getJSONObject("data").getJSONArray("images").getString(0).startsWith("data:image/jpeg;base64,/9j/"));

        // External storage is reported as mounted before the camera call.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        String camera = post("imageHandler", "camera", "{}");
        IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(PhotoUtils.CAMERA_CODE, shot.requestCode);
        // The camera's output path is the first entry of the photo cache list, so the test writes
        // a JPEG there before returning the result, as a camera would.
        jpeg(new File(PhotoCacheUtils.getInstance().getCacheImageList().get(0)));
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        answer = answer(camera);
        assertEquals(0, answer.getIntValue("state"));
        assertEquals(1, answer.getJSONObject("data").getJSONArray("images").size());

        // The output file is deleted and the result is a cancel, so the camera call is answered
        // with state 1.
        String cancelled = post("imageHandler", "camera", "{}");
        shot = shadowOf(activity).getNextStartedActivityForResult();
        new File(PhotoCacheUtils.getInstance().getCacheImageList().get(0)).delete();
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, answer(cancelled).getIntValue("state"));
    }
}

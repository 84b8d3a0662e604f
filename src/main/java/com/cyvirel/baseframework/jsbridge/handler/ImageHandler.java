/*
 * Serves the page's image requests. handle parses the call, keeps its callback and starts either
 * album picking or camera capture through PhotoUtils. The activity later hands the chosen file
 * paths to onImageReturn, which compresses each file, reads the compressed copy and answers with
 * base64 data URIs. Only one callback is held at a time: a new album or camera call replaces any
 * earlier one.
 */
package com.cyvirel.baseframework.jsbridge.handler;

import android.app.Activity;
import android.util.Base64;

import com.alibaba.fastjson.JSONArray;
import com.cyvirel.photo.utils.ImageCompressUtil;
import com.cyvirel.photo.utils.PhotoUtils;
import com.alibaba.fastjson.JSONObject;
import com.calrezo.commonframework.handler.model.BridgeHandlerParserModel;
import com.calrezo.commonframework.handler.utils.BridgeHandlerParser;
import com.cyvirel.baseframework.jsbridge.bean.JSCallbackBean;
import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * imageHandler: "album" picks an image from the album, "camera" takes a photo, both through
 * basePhotoSelect (results under PhotoUtils.PHOTO_CODE / CAMERA_CODE, which the activity hands to
 * onImageReturn). The page gets {"images": ["data:image/jpeg;base64,..."]}, each a compressed copy.
 */
public class ImageHandler implements BridgeHandler {
    public PhotoUtils basePhotoSelect;
    /**
     * Holds the callback of the call that is waiting for a photo result. An album or camera call
     * sets it, and onImageReturn clears it.
     */
    private CallBackFunction pending;

    public ImageHandler(Activity activity) {
        basePhotoSelect = new PhotoUtils(activity);
    }

    @Override
    public void handle(String data, CallBackFunction function) {
        BridgeHandlerParserModel model = BridgeHandlerParser.convert(data);
        // If convert gives null, apiName is null and the call is refused below as unknown.
        String apiName = model == null ? null : model.getApiName();
        if ("album".equals(apiName)) {
            pending = function;
            basePhotoSelect.pickAlbum();
        } else if ("camera".equals(apiName)) {
            pending = function;
            basePhotoSelect.takePhoto();
        } else {
            // Answers at once with state 1 and keeps no callback.
            function.onCallBack(JSCallbackBean.fail("未知的apiName"));
        }
    }

    /**
     * Answers the pending page call with these images; failure when none can be read.
     */
    public void onImageReturn(List<String> paths) {
        CallBackFunction function = pending;
        // Cleared before any work, so a second result for the same request finds nothing and
        // returns.
        pending = null;
        if (function == null) {
            return;
        }
        JSONArray images = new JSONArray();
        // A null list counts as empty and ends in the failure answer.
        for (int i = 0; paths != null && i < paths.size(); i++) {
            // A path whose compression gives null, or whose copy cannot be read, is skipped, and
            // the other images are still sent.
            String copy = ImageCompressUtil.compress(paths.get(i));
            byte[] bytes = copy == null ? null : read(copy);
            if (bytes != null) {
                // NO_WRAP leaves out line breaks, so each data URI stays one unbroken string.
                images.add("data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP));
            }
        }
        // Fails only when no image was read. For example, three paths with one unreadable file
        // give two images and state 0.
        if (images.isEmpty()) {
            function.onCallBack(JSCallbackBean.fail("没有图片"));
            return;
        }
        JSONObject answer = new JSONObject();
        answer.put("images", images);
        function.onCallBack(JSCallbackBean.of(0, answer));
    }

    private static byte[] read(String path) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies the file in 8 KB chunks and stops when read no longer returns a positive
            // count, which is -1 at end of file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            // A read failure returns null, and the caller skips that image.
            return null;
        } finally {
            // in is passed to ImageCompressUtil.close whether reading succeeded or not, and it is
            // still null if opening the file failed.
            ImageCompressUtil.close(in);
        }
    }
}

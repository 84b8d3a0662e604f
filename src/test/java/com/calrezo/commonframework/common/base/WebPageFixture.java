/*
 * Base for screen tests: opens a WebActivityWithNoBar through a Robolectric controller, finds its
 * web view, and then acts as the page. post sends a bridge message through the web view's
 * presenter and idles the main looper so the reply is produced; answer and lastMessage read the
 * last JavaScript evaluated into the view and unwrap it. open must run before post or answer,
 * because both use web; after open with an address the screen rejects, web is null.
 */
package com.calrezo.commonframework.common.base;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyvirel.baseframework.jsbridge.view.BridgeWebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Opens a WebActivityWithNoBar and plays the page: posts bridge messages, reads the answers it was sent. */
abstract class WebPageFixture {
    ActivityController<WebActivityWithNoBar> controller;
    WebActivityWithNoBar activity;
    BridgeWebView web;
    /**
     * Counter behind callback ids; it only grows, so every id posted by one fixture instance is
     * distinct.
     */
    int ids;

    WebActivityWithNoBar open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), WebActivityWithNoBar.class);
        // setup takes the activity through create, start and resume, so the fragment and its web
        // view exist when looked up.
        controller = Robolectric.buildActivity(WebActivityWithNoBar.class, intent).setup();
        activity = controller.get();
        WebFragment fragment = (WebFragment) activity.getSupportFragmentManager().findFragmentByTag(WebFragment.class.getName());
        web = fragment == null ? null : fragment.getWebView(); // none for an invalid address
        return activity;
    }

    WebActivityWithNoBar open(String url) {
        return open(new Intent().putExtra("url", url));
    }

    /** Posts {handlerName, data: {apiName, params}, callbackId}; returns the callbackId. */
    String post(String handler, String apiName, String params) {
        JSONObject message = new JSONObject();
        message.put("handlerName", handler);
        // data is sent as a JSON string, not an object, and params is inserted as is, so params
        // must be valid JSON text.
        message.put("data", "{\"apiName\":\"" + apiName + "\",\"params\":" + params + "}");
        message.put("callbackId", "cb" + (++ids));
        web.getWebViewPresenter().postMessage(message.toJSONString());
        // Runs the handler work and reply queued on the main looper, so the answer is there when
        // post returns.
        shadowOf(Looper.getMainLooper()).idle();
        return "cb" + ids;
    }

    /** The answer {state, data} to callbackId, or null when the page's last message is not that answer. */
    JSONObject answer(String callbackId) {
        JSONObject message = lastMessage(web);
        // Only the page's last message is checked, so an answer followed by any other message is
        // not found.
        if (message == null || !callbackId.equals(message.getString("responseId"))) {
            return null;
        }
        return JSON.parseObject(message.getString("responseData"));
    }

    JSONObject call(String handler, String apiName, String params) {
        return answer(post(handler, apiName, params));
    }

    static JSONObject lastMessage(WebView view) {
        String js = shadowOf(view).getLastEvaluatedJavascript();
        // The message is the JSON between the script's first "(" and its last ")", that is, the
        // argument of the call the script makes.
        return js == null ? null : JSON.parseObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}

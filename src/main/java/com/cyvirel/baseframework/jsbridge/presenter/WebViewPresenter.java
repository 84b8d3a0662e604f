package com.cyvirel.baseframework.jsbridge.presenter;

import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * The page bridge of one WebView. Its JavaScript interface is named "EABridge" (BridgeWebView).
 * <p>
 * Page to native: {@code EABridge.postMessage(JSON.stringify({handlerName: "appinfoHandler",
 * data: "{\"apiName\":\"getUserInfo\",\"params\":{}}", callbackId: "cb1"}))}. The handler registered
 * under handlerName gets data (an object is handed on as its JSON text) on the main thread; its
 * answer reaches the page as {@code window.EABridgeReceive({"responseId": "cb1", "responseData": "..."})}.
 * Without a callbackId, or for an unknown handlerName, the page gets no answer.
 * <p>
 * Native to page: {@link #send} calls {@code window.EABridgeReceive({"handlerName": "...",
 * "data": "<JSON text>", "callbackId": "native_1"})}; the page answers with
 * {@code EABridge.postMessage(JSON.stringify({responseId: "native_1", responseData: "..."}))}.
 */
public class WebViewPresenter {
    public static final String JS_RECEIVE = "window.EABridgeReceive";

    private WebView webView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, BridgeHandler> handlers = new HashMap<>();
    private final Map<String, CallBackFunction> callbacks = new HashMap<>();
    private int lastId;

    public WebViewPresenter(WebView webView) {
        this.webView = webView;
    }

    public WebView getWebView() {
        return webView;
    }

    public void registerHandler(String handlerName, BridgeHandler handler) {
        handlers.put(handlerName, handler);
    }

    public void unregisterHandler(String handlerName) {
        handlers.remove(handlerName);
    }

    public void releasePresenter() {
        handlers.clear();
        callbacks.clear();
        webView = null;
    }

    public void send(JSONObject data, String handlerName) {
        send(data, null, handlerName);
    }

    public void send(JSONObject data, CallBackFunction callBack, String handlerName) {
        JSONObject message = new JSONObject();
        message.put("handlerName", handlerName);
        message.put("data", data == null ? null : data.toJSONString());
        if (callBack != null) {
            String callbackId = "native_" + (++lastId);
            callbacks.put(callbackId, callBack);
            message.put("callbackId", callbackId);
        }
        dispatch(message);
    }

    /**
     * The one entry of the page's messages; called on the WebView's bridge thread.
     */
    @JavascriptInterface
    public void postMessage(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                handleMessage(message);
            }
        });
    }

    private void handleMessage(String text) {
        JSONObject message;
        try {
            message = JSON.parseObject(text);
        } catch (Exception e) {
            return;
        }
        if (message == null) {
            return;
        }
        String responseId = message.getString("responseId");
        if (responseId != null) {
            CallBackFunction callBack = callbacks.remove(responseId);
            if (callBack != null) {
                callBack.onCallBack(message.getString("responseData"));
            }
            return;
        }
        BridgeHandler handler = handlers.get(message.getString("handlerName"));
        final String callbackId = message.getString("callbackId");
        if (handler != null) {
            handler.handle(message.getString("data"), new CallBackFunction() {
                @Override
                public void onCallBack(String data) {
                    if (callbackId != null) {
                        JSONObject answer = new JSONObject();
                        answer.put("responseId", callbackId);
                        answer.put("responseData", data);
                        dispatch(answer);
                    }
                }
            });
        }
    }

    private void dispatch(JSONObject message) {
        final String script = JS_RECEIVE + "(" + message.toJSONString() + ");";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluate(script);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    evaluate(script);
                }
            });
        }
    }

    private void evaluate(String script) {
        if (webView != null) {
            webView.evaluateJavascript(script, null);
        }
    }
}

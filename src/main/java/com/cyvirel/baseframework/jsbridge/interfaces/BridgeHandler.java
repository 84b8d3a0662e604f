package com.cyvirel.baseframework.jsbridge.interfaces;

/**
 * Native handler of a page call, registered by name in the WebViewPresenter; runs on the main thread.
 */
public interface BridgeHandler {
    void handle(String data, CallBackFunction function);
}

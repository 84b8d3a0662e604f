package com.cyvirel.baseframework.jsbridge.handler;

import com.cyvirel.baseframework.jsbridge.interfaces.BridgeHandler;
import com.cyvirel.baseframework.jsbridge.interfaces.CallBackFunction;

/**
 * Base of the app's bridge handlers; on its own it answers nothing.
 */
public class DefaultHandler implements BridgeHandler {
    @Override
    public void handle(String data, CallBackFunction function) {
    }
}

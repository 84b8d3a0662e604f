package com.cyvirel.baseframework.jsbridge.interfaces;

/**
 * Carries an answer (text) back to the other side of the page bridge.
 */
public interface CallBackFunction {
    void onCallBack(String data);
}

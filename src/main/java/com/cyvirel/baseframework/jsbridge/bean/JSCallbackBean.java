package com.cyvirel.baseframework.jsbridge.bean;

/**
 * Answer to the page, sent as JSON {"state": 0, "data": {...}}; state 0 means done.
 */
public class JSCallbackBean<T> {
    public T data;
    public int state;
}

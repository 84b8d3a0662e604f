package com.ea.net.response;

/**
 * The server's answer envelope: {"code": 0, "msg": "...", "content": ...}; code 0 is success.
 */
public interface IResponse<T> {
    int getCode();

    String getMsg();

    T getContent();

    boolean isSuccess();
}

/*
 * Mutable envelope that AbstractRetrofitCreator.parse fills through the setters; isSuccess is
 * derived from code alone.
 */
package com.ea.net.response;

/**
 * Fields of the envelope shared by the app's response classes (WebResponse, Response, WebCloudResponse).
 */
public class BaseResponse<T> implements IResponse<T> {
    /**
     * Starts at -1, so an envelope whose code is never set counts as a failure.
     */
    private int code = -1;
    private String msg;
    private T content;

    @Override
    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    @Override
    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public T getContent() {
        return content;
    }

    public void setContent(T content) {
        this.content = content;
    }

    @Override
    public boolean isSuccess() {
        return code == 0;
    }
}

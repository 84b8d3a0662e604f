package com.ea.net.response;

/**
 * A failure envelope (code != 0), carrying the server's code and msg.
 */
public class ApiException extends RuntimeException {
    private final int code;

    public ApiException(int code, String msg) {
        super(msg);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

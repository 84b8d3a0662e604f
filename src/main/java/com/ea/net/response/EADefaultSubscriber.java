package com.ea.net.response;

import io.reactivex.subscribers.DisposableSubscriber;
import retrofit2.HttpException;

/**
 * Turns any error into onError(code, msg): a failure envelope keeps its code and msg, an HTTP error
 * gives its status code, anything else (no connection, bad data) gives -1.
 */
public abstract class EADefaultSubscriber<T> extends DisposableSubscriber<T> {

    @Override
    public void onError(Throwable e) {
        if (e instanceof ApiException) {
            onError(((ApiException) e).getCode(), e.getMessage());
        } else if (e instanceof HttpException) {
            onError(((HttpException) e).code(), e.getMessage());
        } else {
            onError(-1, e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    public abstract void onError(int code, String msg);

    @Override
    public void onComplete() {
    }
}

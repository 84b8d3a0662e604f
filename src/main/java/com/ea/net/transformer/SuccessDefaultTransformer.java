package com.ea.net.transformer;

import com.ea.net.response.ApiException;
import com.ea.net.response.IResponse;

import org.reactivestreams.Publisher;

import io.reactivex.Flowable;
import io.reactivex.FlowableTransformer;
import io.reactivex.functions.Function;

/**
 * Maps a success envelope to its content and a failure envelope to an ApiException (code, msg);
 * subscribes on io and delivers on the main thread.
 */
public class SuccessDefaultTransformer<T> implements FlowableTransformer<IResponse<T>, T> {
    @Override
    public Publisher<T> apply(Flowable<IResponse<T>> upstream) {
        return upstream.map(new Function<IResponse<T>, T>() {
            @Override
            public T apply(IResponse<T> response) {
                if (!response.isSuccess()) {
                    throw new ApiException(response.getCode(), response.getMsg());
                }
                return response.getContent();
            }
        }).compose(new SchedulerTransformer<T>());
    }
}

/*
 * Swaps the request body for a counting copy. The copy takes its media type and length from the
 * original, and in writeTo it wraps the sink in a ForwardingSink that adds up written bytes and
 * calls the listener after each write. A request without a body goes on untouched. The method is
 * kept and only the body is replaced.
 */
package com.ea.net.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Reports the bytes of a request body as they are written.
 */
public class UpLoadProgressInterceptor implements Interceptor {

    public interface UploadListener {
        void onProgress(long written, long total);
    }

    private final UploadListener listener;

    public UpLoadProgressInterceptor(UploadListener listener) {
        this.listener = listener;
    }

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        if (request.body() == null) {
            return chain.proceed(request);
        }
        final RequestBody body = request.body();
        RequestBody counting = new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() throws IOException {
                return body.contentLength();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // The total is read once per write; it is -1 when the body's length is unknown.
                final long total = contentLength();
                BufferedSink counted = Okio.buffer(new ForwardingSink(sink) {
                    // A new counting sink is made on each writeTo call, so a body written twice
                    // counts from 0 each time.
                    long written;

                    @Override
                    public void write(Buffer source, long byteCount) throws IOException {
                        super.write(source, byteCount);
                        // Bytes are counted only after super.write returns, so a write that throws
                        // is not counted.
                        written += byteCount;
                        listener.onProgress(written, total);
                    }
                });
                body.writeTo(counted);
                // The Okio buffer holds bytes back; without this flush the tail would never reach
                // the real sink or the listener.
                counted.flush();
            }
        };
        return chain.proceed(request.newBuilder().method(request.method(), counting).build());
    }
}

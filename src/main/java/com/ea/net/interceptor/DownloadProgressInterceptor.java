/*
 * Wraps each response body so that reading it reports progress: a ForwardingSource keeps a running
 * byte count and calls the listener after every read, and a replacement body hands out that one
 * buffered source while taking its media type and length from the original. Progress therefore
 * arrives only as the caller consumes the body, not when the response comes back.
 */
package com.ea.net.interceptor;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Reports the bytes of a response body as they are read.
 */
public class DownloadProgressInterceptor implements Interceptor {

    public interface DownloadProgressListener {
        void onProgress(long read, long total);
    }

    private final DownloadProgressListener listener;

    public DownloadProgressInterceptor(DownloadProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        okhttp3.Response response = chain.proceed(chain.request());
        final ResponseBody body = response.body();
        // A response with no body passes through unchanged and reports nothing.
        if (body == null) {
            return response;
        }
        final BufferedSource source = Okio.buffer(new ForwardingSource(body.source()) {
            long read;

            @Override
            public long read(Buffer sink, long byteCount) throws IOException {
                long n = super.read(sink, byteCount);
                // At end of stream read returns -1: the count stays the same, but the listener is
                // still called once more with the final total.
                read += n != -1 ? n : 0;
                // The total is body.contentLength(), which OkHttp gives as -1 when the length is
                // unknown.
                listener.onProgress(read, body.contentLength());
                return n;
            }
        });
        return response.newBuilder().body(new ResponseBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                return body.contentLength();
            }

            @Override
            public BufferedSource source() {
                // The same source is returned on every call, so the running count is never reset.
                return source;
            }
        }).build();
    }
}

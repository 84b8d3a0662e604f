/*
 * An AsyncTask whose first execute argument is the URL. doInBackground streams the response to
 * path, while the other overrides run on the main thread and forward to callback. A null result
 * means success; any other string is the failing HTTP status or the exception text. callback must
 * be non-null by the time execute is called, because onPreExecute uses it first.
 */
package com.calrezo.commonframework.common.updateManager.cloudUpdate;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL to a file, telling its callback the start, the progress in percent, the end
 * (null, or what went wrong) and a cancel.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

    public interface DownloadCallback {
        void onStart();

        void onProgress(Integer... values);

        void onFinished(String exception);

        void onCancelled();
    }

    private final String path;
    protected DownloadCallback callback;

    public DownloadTask(String path, DownloadCallback callback) {
        this.path = path;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.onStart();
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Only 200 counts as success. For example, a 404 finishes with "HTTP 404" and no file
            // is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "HTTP " + connection.getResponseCode();
            }
            // This is -1 when the server sends no length, and then no progress is published.
            long total = connection.getContentLength();
            File file = new File(path);
            // Creates DownLoad/ and any other missing parent before the file is opened.
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                // Cancellation is checked after each read. A cancelled task stops writing, and
                // AsyncTask then calls onCancelled instead of onPostExecute.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    out.write(buffer, 0, n);
                    done += n;
                    if (total > 0) {
                        // The multiply is done in long before the cast, which avoids int overflow
                        // on large files. For example, 8192 bytes done of 32768 gives 25.
                        publishProgress((int) (done * 100 / total));
                    }
                }
            }
            return null;
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        callback.onProgress(values);
    }

    @Override
    protected void onPostExecute(String exception) {
        callback.onFinished(exception);
    }

    @Override
    protected void onCancelled() {
        callback.onCancelled();
    }
}

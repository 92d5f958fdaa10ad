/*
 * Sends a form-encoded HTTP request on a shared thread pool and delivers the outcome on the main
 * thread. requestAsync submits a task that calls request. request opens the connection, writes
 * PicoParameters.encodeUrl as the body, and treats any status other than 200 as a failure; read
 * drains the body as UTF-8. The body text goes to RequestListener.onComplete. Any IOException,
 * including one raised for a bad status, goes to onException wrapped in a PicoException. The
 * executor is static, so every runner instance shares it.
 */
package com.cyvarel.loginpaysdk.net;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyvarel.loginpaysdk.exception.PicoException;
import com.cyvarel.loginpaysdk.utils.SdkLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 在后台线程发出 HTTP 请求，结果回到主线程
 */
public class AsyncPicoRunner {

    private static final String TAG = "AsyncPicoRunner";
    /**
     * With a cached pool, idle threads are reused and new ones are created when none are free, so
     * concurrent requests never wait in a queue.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool();

    private final Handler mMainHandler;

    public AsyncPicoRunner(Context context) {
        // Bound to the main looper, so callbacks run on the UI thread whichever thread created
        // this runner.
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * @param method 请求方法；参数以表单形式放在请求体中
     */
    public void requestAsync(final String url, final PicoParameters params, final String method,
                             final RequestListener listener) {
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final String response = request(url, params, method);
                    // Both outcomes are posted to the main thread, so listener code never runs on
                    // the worker thread.
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onComplete(response);
                        }
                    });
                } catch (final IOException e) {
                    SdkLog.debug(TAG, "request failed: " + e.getMessage());
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onException(new PicoException(e.getMessage()));
                        }
                    });
                }
            }
        });
    }

    private static String request(String url, PicoParameters params, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            // Allows 10 seconds each for connecting and for waiting on data. A timeout raises
            // SocketTimeoutException, which is an IOException and so reaches onException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Parameters always travel in the request body, so output is enabled for every method.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Closing the stream finishes the body before getResponseCode waits for the response.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.encodeUrl().getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // Only 200 counts as success. A 404, for example, throws an IOException whose message
            // is "HTTP 404", followed by ": " and the error body when the server sent one.
            if (code != HttpURLConnection.HTTP_OK) {
                InputStream error = connection.getErrorStream();
                throw new IOException("HTTP " + code + (error == null ? "" : ": " + read(error)));
            }
            return read(connection.getInputStream());
        } finally {
            // Runs on both success and failure, releasing the connection.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        // try-with-resources closes the stream passed in, whether reading ends normally or with an
        // error.
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decodes all the collected bytes at once, so a multi-byte UTF-8 character split
            // across two 4096-byte reads stays intact.
            return out.toString("UTF-8");
        }
    }
}

/*
 * Stand-in for the Tencent QQ open-platform SDK's http.AsyncHttpRequestRunner: an HTTP GET of a URL
 * on a background thread. The body (a String) goes to Callback.onSuccess; any failure goes to
 * Callback.onFail and nothing is thrown, neither to the caller nor on the worker thread.
 * The transport is not wired in this build: every request fails with "unavailable".
 */
package com.tencent.tauth.http;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;

public class AsyncHttpRequestRunner {

    private static final String TAG = "tauth";

    public AsyncHttpRequestRunner() {
    }

    public void request(String url, Bundle params, Callback callback) {
        run("GET", url, params, callback);
    }

    /** Shared with AsyncHttpPostRunner. */
    static void run(final String method, final String url, final Bundle params, final Callback callback) {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = send(method, url, params);
                } catch (Throwable e) {
                    String msg = e.getMessage() != null ? e.getMessage() : e.toString();
                    try {
                        if (callback != null) {
                            callback.onFail(-1, msg);
                        }
                    } catch (Throwable t) {
                        Log.w(TAG, "onFail threw", t);
                    }
                    return;
                }
                try {
                    if (callback != null) {
                        callback.onSuccess(body);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "onSuccess threw", t);
                }
            }
        }, "tauth-" + method);
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Sends one request and returns the response body. String values of params are form fields;
     * byte[] values (such as "pic") are file parts of a multipart POST.
     */
    static String send(String method, String url, Bundle params) throws IOException {
        throw new IOException("unavailable");
    }
}

/*
 * Stand-in for the Tencent QQ open-platform SDK's http.AsyncHttpRequestRunner: an HTTP GET of a URL
 * on a background thread. The body (a String) goes to Callback.onSuccess; any failure goes to
 * Callback.onFail and nothing is thrown, neither to the caller nor on the worker thread.
 * URLs on the graph host https://graph.qq.com go to the host named by the system property
 * kxg.qq.graph instead (by default the graph host itself).
 */
package com.tencent.tauth.http;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import standin.HttpForm;

public class AsyncHttpRequestRunner {

    private static final String TAG = "tauth";
    private static final String GRAPH_HOST = "https://graph.qq.com";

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
     * Sends one request (see HttpForm.send) and returns the response body.
     */
    static String send(String method, String url, Bundle params) throws IOException {
        String target = String.valueOf(url);
        if (target.startsWith(GRAPH_HOST)) {
            target = System.getProperty("kxg.qq.graph", GRAPH_HOST) + target.substring(GRAPH_HOST.length());
        }
        HttpURLConnection conn = HttpForm.send(method, target, params);
        try {
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }
}

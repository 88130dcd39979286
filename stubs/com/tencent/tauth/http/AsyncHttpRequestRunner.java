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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AsyncHttpRequestRunner {

    private static final String TAG = "tauth";
    private static final String GRAPH_HOST = "https://graph.qq.com";
    private static final String BOUNDARY = "----tauth7d93b1a4c2";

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
     * Sends one request and returns the response body. String values of params are form fields
     * (query fields for GET); byte[] values (such as "pic") are file parts of a multipart POST.
     */
    static String send(String method, String url, Bundle params) throws IOException {
        String target = String.valueOf(url);
        if (target.startsWith(GRAPH_HOST)) {
            target = System.getProperty("kxg.qq.graph", GRAPH_HOST) + target.substring(GRAPH_HOST.length());
        }
        boolean multipart = false;
        if (params != null) {
            for (String key : params.keySet()) {
                multipart |= params.get(key) instanceof byte[];
            }
        }
        if ("GET".equals(method) && params != null && !params.isEmpty()) {
            target += (target.indexOf('?') < 0 ? "?" : "&") + formEncode(params);
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod(method);
        try {
            if ("POST".equals(method)) {
                byte[] body = multipart ? multipartBody(params) : formEncode(params).getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", multipart
                        ? "multipart/form-data; boundary=" + BOUNDARY
                        : "application/x-www-form-urlencoded; charset=UTF-8");
                conn.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + status);
            }
            try (InputStream in = conn.getInputStream()) {
                return new String(readAll(in), StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String formEncode(Bundle params) throws IOException {
        StringBuilder sb = new StringBuilder();
        if (params != null) {
            for (String key : params.keySet()) {
                Object value = params.get(key);
                if (value instanceof byte[]) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(key, "UTF-8")).append('=')
                        .append(URLEncoder.encode(value == null ? "" : String.valueOf(value), "UTF-8"));
            }
        }
        return sb.toString();
    }

    private static byte[] multipartBody(Bundle params) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String key : params.keySet()) {
            Object value = params.get(key);
            out.write(("--" + BOUNDARY + "\r\n").getBytes(StandardCharsets.UTF_8));
            if (value instanceof byte[]) {
                out.write(("Content-Disposition: form-data; name=\"" + key + "\"; filename=\"" + key + ".jpg\"\r\n"
                        + "Content-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write((byte[]) value);
            } else {
                out.write(("Content-Disposition: form-data; name=\"" + key + "\"\r\n\r\n"
                        + (value == null ? "" : value)).getBytes(StandardCharsets.UTF_8));
            }
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return out.toByteArray();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}

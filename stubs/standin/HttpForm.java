/*
 * Part of the QQ and Sina Weibo SDK stand-ins (com.tencent.tauth.http and com.weibo.net): sends one
 * form request of theirs over HTTP.
 */
package standin;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class HttpForm {

    private static final String BOUNDARY = "----standin7d93b1a4c2";

    /**
     * Sends the request and returns its connection, with the reply ready to read; the caller
     * disconnects it. String values of params (which may be null) are query fields for GET and form
     * fields for POST; byte[] values (such as "pic") are file parts of a multipart POST.
     */
    public static HttpURLConnection send(String method, String url, Bundle params) throws IOException {
        String target = url;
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
        if ("POST".equals(method)) {
            byte[] body = multipart ? multipartBody(params) : formEncode(params).getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", multipart
                    ? "multipart/form-data; boundary=" + BOUNDARY
                    : "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            } catch (IOException e) {
                conn.disconnect();
                throw e;
            }
        }
        return conn;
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
}

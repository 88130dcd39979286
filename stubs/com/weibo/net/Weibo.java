/*
 * Stand-in for the Sina Weibo SDK's Weibo: the session singleton that the app drops with
 * clearInstance(). The rest is a small plain API of this stand-in's own, used only by SinaWeibo:
 * authorize (a sign-in dialog that yields uid, access token and expiry), getUser (screen_name,
 * profile_image_url), getFriends (next_cursor and users[] by cursor and count) and updateStatus
 * (with or without a picture). Requests run on a background thread; their results, and every
 * failure, reach the RequestListener there, and nothing is thrown. A reply that carries
 * "error_code" counts as a failure. URLs on https://api.weibo.com go to the host named by the
 * system property kxg.sina.api instead (by default that host itself).
 */
package com.weibo.net;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import standin.HttpForm;

public class Weibo {

    private static final String TAG = "weibo";
    private static final String API_HOST = "https://api.weibo.com";
    private static final String API_URL = API_HOST + "/2/";
    private static final String TOKEN_URL = API_HOST + "/oauth2/access_token";

    /** Called on the UI thread, exactly once per authorize. */
    public interface AuthListener {
        void onComplete(String uid, String accessToken, long expiresInSeconds);

        void onError(String message);

        void onCancel();
    }

    /** Called on a background thread. */
    public interface RequestListener {
        void onComplete(String response);

        void onError(int code, String message);
    }

    private static Weibo instance = null;

    private String accessToken = "";

    public static synchronized Weibo getInstance() {
        if (instance == null) {
            instance = new Weibo();
        }
        return instance;
    }

    /** Drops the session; safe when there is none. */
    public static synchronized void clearInstance() {
        instance = null;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken == null ? "" : accessToken;
    }

    /**
     * Shows the sign-in dialog over act. Signing in asks the token URL for a token for the account
     * typed; back or cancel gives onCancel. appKey names the app to the sign-in service.
     */
    public void authorize(final Activity act, final String appKey, final AuthListener listener) {
        final boolean[] done = new boolean[1];
        final Dialog dialog = new Dialog(act);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        int pad = (int) (16 * act.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(act);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        root.setPadding(pad, pad, pad, pad);

        final EditText account = new EditText(act);
        account.setSingleLine(true);
        account.setHint("微博帐号");
        root.addView(account, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button signIn = new Button(act);
        signIn.setText("登录");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String name = account.getText().toString().trim();
                if (done[0]) {
                    return;
                }
                if (name.length() == 0) {
                    account.setError("请输入微博帐号");
                    return;
                }
                done[0] = true;
                dialog.dismiss();
                signIn(act, appKey, name, listener);
            }
        });
        root.addView(signIn, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        Button cancel = new Button(act);
        cancel.setText("取消");
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        root.addView(cancel, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dialog.setContentView(root);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                if (done[0]) {
                    return;
                }
                done[0] = true;
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        try {
            dialog.show();
        } catch (RuntimeException e) {
            // The activity is gone.
            done[0] = true;
            if (listener != null) {
                listener.onError(String.valueOf(e.getMessage()));
            }
        }
    }

    /** Asks for a token for accountName in the background, then answers listener on act's UI thread. */
    private void signIn(final Activity act, String appKey, String accountName, final AuthListener listener) {
        final Bundle params = new Bundle();
        params.putString("client_id", String.valueOf(appKey));
        params.putString("grant_type", "password");
        params.putString("username", accountName);
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                String uid = null;
                String token = null;
                long expiresIn = 0;
                String error;
                try {
                    JSONObject json = new JSONObject(send("POST", TOKEN_URL, params));
                    uid = json.optString("uid", null);
                    token = json.optString("access_token", null);
                    expiresIn = json.optLong("expires_in", 0);
                    error = json.optString("error", "no token in reply");
                } catch (Throwable e) {
                    error = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                final boolean ok = uid != null && uid.length() > 0 && token != null && token.length() > 0;
                final String[] result = {uid, token, String.valueOf(expiresIn), error};
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) {
                            return;
                        }
                        if (ok) {
                            listener.onComplete(result[0], result[1], Long.parseLong(result[2]));
                        } else {
                            listener.onError(result[3]);
                        }
                    }
                });
            }
        }, "weibo-auth");
        worker.setDaemon(true);
        worker.start();
    }

    /** The profile of uid: screen_name, profile_image_url. */
    public void getUser(String uid, RequestListener listener) {
        Bundle params = new Bundle();
        params.putString("uid", uid);
        request("GET", "users/show.json", params, listener);
    }

    /** A page of the users uid follows: next_cursor (0 on the last page) and users[]. */
    public void getFriends(String uid, int cursor, int count, RequestListener listener) {
        Bundle params = new Bundle();
        params.putString("uid", uid);
        params.putString("cursor", String.valueOf(cursor));
        params.putString("count", String.valueOf(count));
        request("GET", "friendships/friends.json", params, listener);
    }

    /** Posts status; picture (JPEG bytes) may be null for text only. */
    public void updateStatus(String status, byte[] picture, RequestListener listener) {
        Bundle params = new Bundle();
        params.putString("status", status == null ? "" : status);
        if (picture == null) {
            request("POST", "statuses/update.json", params, listener);
        } else {
            params.putByteArray("pic", picture);
            request("POST", "statuses/upload.json", params, listener);
        }
    }

    private void request(final String method, String path, final Bundle params, final RequestListener listener) {
        params.putString("access_token", accessToken);
        final String url = API_URL + path;
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                String body;
                try {
                    body = send(method, url, params);
                } catch (Throwable e) {
                    fail(listener, -1, e.getMessage() != null ? e.getMessage() : e.toString());
                    return;
                }
                JSONObject error = parseError(body);
                if (error != null) {
                    fail(listener, error.optInt("error_code", -1), error.optString("error"));
                    return;
                }
                try {
                    if (listener != null) {
                        listener.onComplete(body);
                    }
                } catch (Throwable t) {
                    Log.w(TAG, "onComplete threw", t);
                }
            }
        }, "weibo-" + method);
        worker.setDaemon(true);
        worker.start();
    }

    private static void fail(RequestListener listener, int code, String message) {
        try {
            if (listener != null) {
                listener.onError(code, message);
            }
        } catch (Throwable t) {
            Log.w(TAG, "onError threw", t);
        }
    }

    /** The reply as a JSONObject when it is an error reply, else null. */
    private static JSONObject parseError(String body) {
        try {
            JSONObject json = new JSONObject(body);
            return json.has("error_code") ? json : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Sends one request (see HttpForm.send) and returns the response body, also for an error status
     * when the body is an error reply.
     */
    private static String send(String method, String url, Bundle params) throws IOException {
        String target = url;
        if (target.startsWith(API_HOST)) {
            target = System.getProperty("kxg.sina.api", API_HOST) + target.substring(API_HOST.length());
        }
        HttpURLConnection conn = HttpForm.send(method, target, params);
        try {
            int status = conn.getResponseCode();
            InputStream in = status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
            String body = "";
            if (in != null) {
                try {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
            }
            if (status != HttpURLConnection.HTTP_OK && parseError(body) == null) {
                throw new IOException("HTTP " + status);
            }
            return body;
        } finally {
            conn.disconnect();
        }
    }
}

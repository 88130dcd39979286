/*
 * Stand-in for the Tencent QQ open-platform SDK's TencentOpenAPI: only openid(), which asks for the
 * openid that belongs to an access token. The reply has the form
 * callback( {"client_id":"...","openid":"..."} ); and on success Callback.onSuccess gets an OpenId.
 */
package com.tencent.tauth;

import android.net.Uri;

import com.tencent.tauth.bean.OpenId;
import com.tencent.tauth.http.AsyncHttpRequestRunner;
import com.tencent.tauth.http.Callback;

import org.json.JSONObject;

public class TencentOpenAPI {

    public static void openid(String accessToken, final Callback callback) {
        String url = "https://graph.qq.com/oauth2.0/me?access_token=" + Uri.encode(String.valueOf(accessToken));
        new AsyncHttpRequestRunner().request(url, null, new Callback() {

            @Override
            public void onSuccess(Object response) {
                String openId = parseOpenId(String.valueOf(response));
                if (callback == null) {
                    return;
                }
                if (openId == null || openId.length() == 0) {
                    callback.onFail(-1, "no openid in reply");
                } else {
                    callback.onSuccess(new OpenId(openId));
                }
            }

            @Override
            public void onFail(int ret, String msg) {
                if (callback != null) {
                    callback.onFail(ret, msg);
                }
            }
        });
    }

    private static String parseOpenId(String body) {
        int start = body.indexOf('{');
        int end = body.lastIndexOf('}');
        if (start < 0 || end < start) {
            return null;
        }
        try {
            return new JSONObject(body.substring(start, end + 1)).optString("openid");
        } catch (Exception e) {
            return null;
        }
    }
}

/*
 * Stand-in for the Tencent QQ open-platform SDK's http.AsyncHttpPostRunner: an HTTP POST of the
 * Bundle on a background thread (String values as form fields, the byte[] under "pic" as a
 * multipart file part). Results and failures reach the Callback as with AsyncHttpRequestRunner.
 */
package com.tencent.tauth.http;

import android.os.Bundle;

public class AsyncHttpPostRunner {

    public AsyncHttpPostRunner() {
    }

    public void request(String url, Bundle params, Callback callback) {
        AsyncHttpRequestRunner.run("POST", url, params, callback);
    }
}

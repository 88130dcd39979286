/*
 * Stand-in for the Tencent QQ open-platform SDK's http.Callback: the two results of an
 * asynchronous request. Either method may be called on a background thread.
 */
package com.tencent.tauth.http;

public interface Callback {

    void onSuccess(Object response);

    void onFail(int ret, String msg);
}

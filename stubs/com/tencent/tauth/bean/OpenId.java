/*
 * Stand-in for the Tencent QQ open-platform SDK's bean.OpenId: what TencentOpenAPI.openid hands to
 * Callback.onSuccess.
 */
package com.tencent.tauth.bean;

public class OpenId {

    private final String openId;

    public OpenId(String openId) {
        this.openId = openId;
    }

    public String getOpenId() {
        return openId;
    }
}

/*
 * An unchangeable copy of the app id, app key and content taken from a Template; GtPush sends it
 * under the transparent field of message requests.
 */
package com.gexin.rp.sdk.base.impl;

/*
 * 发给客户端的内容
 */
public class Transparent {
    private String appId;
    private String appKey;
    private String content;

    public Transparent(String appId, String appKey, String content) {
        this.appId = appId;
        this.appKey = appKey;
        this.content = content;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getContent() {
        return content;
    }
}

/*
 * Holds an app id, an app key and content as write-only fields, and builds a new Transparent from
 * them on every getTransparent call; message requests send that Transparent to the service.
 */
package com.gexin.rp.sdk.base.impl;

/*
 * 消息模板，透传给客户端的内容
 */
public class Template {
    private String appId;
    private String appKey;
    private String content;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Transparent getTransparent() {
        return new Transparent(appId, appKey, content);
    }
}

/*
 * Names a tag inside one app and is used as the target of tag pushes.
 */
package com.gexin.rp.sdk.base.impl;

public class TagTarget {
    private String appId;
    private String tag;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}

/*
 * Message for a push to whole apps, carrying the ids of the apps that should receive it.
 */
package com.gexin.rp.sdk.base.impl;

import java.util.List;

public class AppMessage extends Message {
    private List<String> appIdList;

    public List<String> getAppIdList() {
        return appIdList;
    }

    public void setAppIdList(List<String> appIdList) {
        this.appIdList = appIdList;
    }
}

/*
 * Names one recipient in an app by client id, by alias, or by both. List pushes collect each
 * non-null client id and alias separately, while single pushes send both fields as they are.
 */
package com.gexin.rp.sdk.base.impl;

public class Target {
    private String appId;
    private String clientId;
    private String alias;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
}

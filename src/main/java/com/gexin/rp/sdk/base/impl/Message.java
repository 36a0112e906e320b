/*
 * Holds what every push sends: the template data, whether the message is kept for offline clients,
 * and how long it is kept.
 */
package com.gexin.rp.sdk.base.impl;

public class Message {
    /**
     * Must be set before sending, because every message request reads its transparent content from
     * this template.
     */
    private Template data;
    private boolean offline;
    // 离线消息的有效时间，毫秒
    private long offlineExpireTime;

    public Template getData() {
        return data;
    }

    public void setData(Template data) {
        this.data = data;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public long getOfflineExpireTime() {
        return offlineExpireTime;
    }

    public void setOfflineExpireTime(long offlineExpireTime) {
        this.offlineExpireTime = offlineExpireTime;
    }
}

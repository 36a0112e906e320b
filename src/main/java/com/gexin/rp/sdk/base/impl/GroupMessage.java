/*
 * Message for a group push, which carries the client ids that the group push is sent to.
 */
package com.gexin.rp.sdk.base.impl;

import java.util.List;

public class GroupMessage extends Message {
    // 组内的用户
    private List<String> clientIdList;

    public List<String> getClientIdList() {
        return clientIdList;
    }

    public void setClientIdList(List<String> clientIdList) {
        this.clientIdList = clientIdList;
    }
}

/*
 * Pushes to device tokens over APN, either to one token directly or to many tokens through a
 * content id that getAPNContentId first creates for the shared message.
 */
package com.gexin.rp.sdk.base;

import com.gexin.rp.sdk.base.impl.ListMessage;
import com.gexin.rp.sdk.base.impl.SingleMessage;

import java.util.List;

/*
 * APN推送接口
 */
public interface IGtAPN {

    IPushResult pushAPNMessageToSingle(String appId, String deviceToken, SingleMessage message);

    String getAPNContentId(String appId, ListMessage message);

    IPushResult pushAPNMessageToList(String appId, String contentId, List<String> deviceTokenList);
}

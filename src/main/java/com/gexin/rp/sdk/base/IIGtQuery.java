/*
 * Queries a client's online status and tags, sets tags and badge values for client ids or device
 * tokens, and fetches the outcome of a push task by its id.
 */
package com.gexin.rp.sdk.base;

import java.util.List;

/*
 * 用户状态、标签、角标和推送结果查询接口
 */
public interface IIGtQuery {

    IQueryResult getClientIdStatus(String appId, String clientId);

    IQueryResult setClientTag(String appId, String clientId, List<String> tags);

    IPushResult getUserTags(String appId, String clientId);

    IQueryResult setBadgeForDeviceToken(String badge, String appid, List<String> deviceTokenList);

    IQueryResult setBadgeForCID(String badge, String appid, List<String> cidList);

    IPushResult getPushResult(String taskId);
}

/*
 * Client for a JSON push service. Every public call builds a map holding an action name, the app
 * key and the call's own fields, posts it through HttpManager to the domain chosen for this host
 * and app key, and wraps the answer in a Result. Login state lives in authToken, which all calls
 * on one instance share; post signs in first when the token is null and retries once on not_auth
 * or wrong_domain. Message calls also add the template's transparent content and the offline
 * settings. List and app pushes first obtain a content id and then send their targets against it.
 */
package com.gexin.rp.sdk.http;

import com.alibaba.fastjson.JSON;
import com.gexin.rp.sdk.base.IBatch;
import com.gexin.rp.sdk.base.IListProvider;
import com.gexin.rp.sdk.base.IPushEventListener;
import com.gexin.rp.sdk.base.impl.AppMessage;
import com.gexin.rp.sdk.base.impl.GroupMessage;
import com.gexin.rp.sdk.base.impl.Message;
import com.gexin.rp.sdk.base.impl.Result;
import com.gexin.rp.sdk.base.impl.SingleMessage;
import com.gexin.rp.sdk.base.impl.TagTarget;
import com.gexin.rp.sdk.base.impl.Target;
import com.gexin.rp.sdk.exceptions.PushAppException;
import com.gexin.rp.sdk.exceptions.PushSingleException;
import com.gexin.rp.sdk.http.utils.DomainConfig;
import com.gexin.rp.sdk.http.utils.OSDomainWrapper;
import com.gexin.rp.sdk.http.utils.ParamUtils;
import com.gexin.rp.sdk.http.utils.PushDomainManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 * 把每个调用作为一个json请求发给推送服务
 */
public class GtPush {
    private String appKey;
    private String masterSecret;
    private String domainKey;
    /**
     * Volatile, so a token set by one thread's login is seen by other threads. Null means not
     * signed in, and it makes the next post connect first.
     */
    private volatile String authToken;
    /**
     * Built once per instance, so timeout settings are read when the instance is created.
     */
    private HttpManager httpManager = new HttpManager();

    public GtPush(String host, String appKey, String masterSecret) {
        this.appKey = appKey;
        this.masterSecret = masterSecret;
        this.domainKey = host + "|" + appKey;
        // A given host becomes the only assigned URL, and an https prefix in any letter case turns
        // on SSL. A null host leaves the URL list null.
        OSDomainWrapper wrapper = new OSDomainWrapper(appKey, host == null ? null : Collections.singletonList(host),
                host != null && host.toLowerCase().startsWith("https"));
        PushDomainManager.initOSDomain(domainKey, wrapper);
    }

    public boolean connect() {
        long timeStamp = System.currentTimeMillis();
        // The sign is the SHA-256 of app key, timestamp and master secret concatenated; for
        // example, key "k", time 1000 and secret "s" hash the string "k1000s".
        Map<String, Object> response = post(request("connectAction", "timeStamp", timeStamp,
                "sign", sha256(appKey + timeStamp + masterSecret)));
        // The token is stored even when the answer has none, so a failed login leaves authToken
        // null; the method returns true only when result is "ok".
        authToken = (String) response.get("authToken");
        return isOk(response);
    }

    public void close() {
        // post attaches the current token, signing in first if there is none; clearing the token
        // afterwards makes the next call sign in again.
        post(request("closeAction"));
        authToken = null;
    }

    public Result pushMessageToSingle(SingleMessage message, Target target) {
        // A fresh request id from PushDomainManager.buildSerial is generated for every call.
        return pushMessageToSingle(message, target, PushDomainManager.buildSerial());
    }

    public Result pushMessageToSingle(SingleMessage message, Target target, String requestId) {
        return pushSingle(singleRequest(message, target, requestId), requestId);
    }

    public Result pushMessageToSingleByTag(SingleMessage message, TagTarget target) {
        return pushMessageToSingleByTag(message, target, PushDomainManager.buildSerial());
    }

    public Result pushMessageToSingleByTag(SingleMessage message, TagTarget target, String requestId) {
        // The check runs before pushSingle is entered, so its exceptions are not wrapped in
        // PushSingleException.
        ParamUtils.checkAppid(message, target);
        return pushSingle(request("pushMessageToSingleByTagAction", message, "appId", target.getAppId(),
                "tag", target.getTag(), "requestId", requestId), requestId);
    }

    public String getContentId(Message message) {
        return getContentId(message, null);
    }

    public String getContentId(Message message, String taskGroupName) {
        // A null taskGroupName is still sent, as a key with a null value.
        Map<String, Object> data = request("getContentIdAction", message, "taskGroupName", taskGroupName);
        if (message instanceof AppMessage) {
            data.put("appIdList", ((AppMessage) message).getAppIdList());
        }
        // Returns null when the answer has no contentId.
        return (String) post(data).get("contentId");
    }

    public boolean cancelContentId(String contentId) {
        // Returns true only when the answer's result is "ok".
        return isOk(post(request("cancelContentIdAction", "contentId", contentId)));
    }

    public boolean stop(String contentId) {
        return isOk(post(request("stopAction", "contentId", contentId)));
    }

    public Result pushMessageToList(String contentId, List<Target> targetList) {
        List<String> clientIdList = new ArrayList<String>();
        List<String> aliasList = new ArrayList<String>();
        // A target that has both a client id and an alias adds to both lists; for example, (c4a,
        // null) and (null, a4) give [c4a] and [a4].
        for (Target target : targetList) {
            if (target.getClientId() != null) {
                clientIdList.add(target.getClientId());
            }
            if (target.getAlias() != null) {
                aliasList.add(target.getAlias());
            }
        }
        // The app id is taken from the first target, so targetList must not be empty. This is the
        // only call that passes gzip as true to the HTTP layer.
        return new Result(post(request("pushMessageToListAction", "contentId", contentId, "appId",
                targetList.get(0).getAppId(), "clientIdList", clientIdList, "aliasList", aliasList), true, true));
    }

    public Result pushMessageToListByTag(String contentId, List<TagTarget> targetList) {
        List<String> tagList = new ArrayList<String>();
        for (TagTarget target : targetList) {
            tagList.add(target.getTag());
        }
        // Only the tags are sent, and the app id comes from the first target, so the list must not
        // be empty.
        return result("pushMessageToListByTagAction", "contentId", contentId, "appId", targetList.get(0).getAppId(),
                "tagList", tagList);
    }

    // 先取contentId，再把每一页目标推出去，结果交给listener
    public void pushMessageToList(Message message, IListProvider listProvider, IPushEventListener listener) {
        String contentId = getContentId(message);
        List<Target> targets;
        // The loop stops at the first null or empty page. An exception from any page's push ends
        // the loop and propagates, so later pages are not sent.
        while ((targets = listProvider.getNextTargets()) != null && !targets.isEmpty()) {
            listener.onPushResult(pushMessageToList(contentId, targets));
        }
    }

    public Result pushMessageToApp(AppMessage message) {
        return pushMessageToApp(message, null);
    }

    public Result pushMessageToApp(AppMessage message, String taskGroupName) {
        // This check sits outside the try, so a bad app list fails with ParamUtils' own exception
        // rather than with PushAppException.
        ParamUtils.checkAppid(message, message.getAppIdList());
        try {
            // Both the content-id request and the push run inside the try, so any RuntimeException
            // from either, including HTTP failures that post rewraps, becomes a PushAppException.
            String contentId = getContentId(message, taskGroupName);
            return result("pushMessageToAppAction", "contentId", contentId);
        } catch (RuntimeException e) {
            throw new PushAppException(e.getMessage(), e);
        }
    }

    public Result pushMessageToGroup(String appId, GroupMessage message) {
        ParamUtils.checkAppid(message, appId);
        // Sends the group's client ids together with the message, after checking the given app id
        // against the message.
        return new Result(post(request("pushMessageToGroupAction", message, "appId", appId,
                "clientIdList", message.getClientIdList())));
    }

    public IBatch getBatch() {
        return new IBatch() {
            // Each getBatch call returns a new batch with its own list. submit does not clear that
            // list, so a second submit resends every entry plus any added since.
            private List<Map<String, Object>> batch = new ArrayList<Map<String, Object>>();

            public void add(SingleMessage message, Target target) {
                // Builds the full single-push request now, with a fresh serial, so app-id checks
                // fail at add time rather than at submit.
                batch.add(singleRequest(message, target, PushDomainManager.buildSerial()));
            }

            public Result submit() {
                return result("batchAction", "batch", batch);
            }
        };
    }

    /**
     * This method and the query, badge and alias methods below each post one action with the given
     * fields and wrap the answer as it is.
     */
    public Result getClientIdStatus(String appId, String clientId) {
        return result("getClientIdStatusAction", "appId", appId, "clientId", clientId);
    }

    public Result getUserTags(String appId, String clientId) {
        return result("getUserTagsAction", "appId", appId, "clientId", clientId);
    }

    public Result setClientTag(String appId, String clientId, List<String> tags) {
        return result("setClientTagAction", "appId", appId, "clientId", clientId, "tagList", tags);
    }

    public Result setBadgeForDeviceToken(String badge, String appId, List<String> deviceTokenList) {
        return result("setBadgeForDeviceTokenAction", "badge", badge, "appId", appId,
                "deviceTokenList", deviceTokenList);
    }

    public Result setBadgeForCID(String badge, String appId, List<String> cidList) {
        return result("setBadgeForCIDAction", "badge", badge, "appId", appId, "cidList", cidList);
    }

    public Result getPushResult(String taskId) {
        return result("getPushResultAction", "taskId", taskId);
    }

    public Result pushAPNMessageToSingle(String appId, String deviceToken, SingleMessage message) {
        // The app id is checked against the message before any request is built.
        ParamUtils.checkAppid(message, appId);
        return new Result(post(request("pushAPNMessageToSingleAction", message, "appId", appId,
                "deviceToken", deviceToken)));
    }

    public String getAPNContentId(String appId, Message message) {
        // Unlike getContentId, this sends the app id and no taskGroupName; it returns null when
        // the answer has no contentId.
        return (String) post(request("getAPNContentIdAction", message, "appId", appId)).get("contentId");
    }

    public Result pushAPNMessageToList(String appId, String contentId, List<String> deviceTokenList) {
        return result("pushAPNMessageToListAction", "appId", appId, "contentId", contentId,
                "deviceTokenList", deviceTokenList);
    }

    public Result bindAlias(String appId, String alias, String clientId) {
        return result("bindAliasAction", "appId", appId, "alias", alias, "clientId", clientId);
    }

    public Result bindAlias(String appId, List<Target> targetList) {
        List<Map<String, Object>> aliasList = new ArrayList<Map<String, Object>>();
        for (Target target : targetList) {
            // Each target becomes an alias and clientId pair. The targets' own app ids are not
            // sent; only the appId argument is.
            aliasList.add(fields(new HashMap<String, Object>(), "alias", target.getAlias(), "clientId", target.getClientId()));
        }
        return result("bindAliasAction", "appId", appId, "aliasList", aliasList);
    }

    public Result queryClientId(String appId, String alias) {
        return result("queryClientIdAction", "appId", appId, "alias", alias);
    }

    public Result queryAlias(String appId, String clientId) {
        return result("queryAliasAction", "appId", appId, "clientId", clientId);
    }

    public Result unBindAlias(String appId, String alias, String clientId) {
        return result("unBindAliasAction", "appId", appId, "alias", alias, "clientId", clientId);
    }

    public Result unBindAliasAll(String appId, String alias) {
        return result("unBindAliasAllAction", "appId", appId, "alias", alias);
    }

    /**
     * Sends clientId and alias exactly as given, nulls included. Direct single pushes and batch
     * entries both use this method.
     */
    private Map<String, Object> singleRequest(SingleMessage message, Target target, String requestId) {
        ParamUtils.checkAppid(message, target);
        return request("pushMessageToSingleAction", message, "appId", target.getAppId(),
                "clientId", target.getClientId(), "alias", target.getAlias(), "requestId", requestId);
    }

    private Result pushSingle(Map<String, Object> data, String requestId) {
        try {
            return new Result(post(data));
        } catch (RuntimeException e) {
            throw new PushSingleException(e.getMessage(), requestId, e);
        }
    }

    private Result result(String action, Object... fields) {
        return new Result(post(request(action, fields)));
    }

    private Map<String, Object> request(String action, Object... fields) {
        Map<String, Object> data = new HashMap<String, Object>();
        // Fields are added after action and appkey, so a field with either of those names would
        // overwrite them.
        data.put("action", action);
        data.put("appkey", appKey);
        return fields(data, fields);
    }

    // 带上消息字段
    private Map<String, Object> request(String action, Message message, Object... fields) {
        // message.getData() must be set, otherwise a NullPointerException is thrown here. The
        // message fields transparent, isOffline and offlineExpireTime are added last.
        return fields(request(action, fields), "transparent", message.getData().getTransparent(),
                "isOffline", message.isOffline(), "offlineExpireTime", message.getOfflineExpireTime());
    }

    private static Map<String, Object> fields(Map<String, Object> data, Object... fields) {
        // Reads the fields as alternating keys and values; for example, ("a", 1, "b", 2) puts a=1
        // and b=2. Keys must be strings, and an odd count throws ArrayIndexOutOfBoundsException on
        // the last key. Returns the same map it was given.
        for (int i = 0; i < fields.length; i += 2) {
            data.put((String) fields[i], fields[i + 1]);
        }
        return data;
    }

    private static boolean isOk(Map<String, Object> response) {
        // A missing result counts as not ok.
        return "ok".equals(response.get("result"));
    }

    private Map<String, Object> post(Map<String, Object> data) {
        // No gzip, and one resend is allowed.
        return post(data, false, true);
    }

    // 没有token时先登录；not_auth时重新登录，wrong_domain时换成应答里的域名，各重发一次
    private Map<String, Object> post(Map<String, Object> data, boolean gzip, boolean resend) {
        // The login request must neither call connect nor carry a token, because connect posts
        // through this same method and would recurse.
        boolean connecting = "connectAction".equals(data.get("action"));
        if (!connecting) {
            if (authToken == null) {
                connect();
            }
            // Changes the caller's map; a resend reuses it and overwrites the old token with the
            // new one.
            data.put("authToken", authToken);
        }
        Map<String, Object> response;
        try {
            response = httpManager.doPost(domainKey, data, gzip);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Only one retry happens, because the recursive call passes resend as false, so a second
        // not_auth or wrong_domain is returned as it is. Clearing the token makes that retry sign
        // in again.
        if (resend && !connecting && "not_auth".equals(response.get("result"))) {
            authToken = null;
            return post(data, gzip, false);
        }
        // The answer's domainConfig is a JSON string, parsed into a DomainConfig and handed to
        // PushDomainManager before the request is resent. This branch also applies to the login
        // request itself.
        if (resend && "wrong_domain".equals(response.get("result"))) {
            PushDomainManager.notifyDomainError(domainKey,
                    JSON.parseObject((String) response.get("domainConfig"), DomainConfig.class));
            return post(data, gzip, false);
        }
        return response;
    }

    private static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
            // The %064x format left-pads with zeros to 64 hex digits, because BigInteger drops
            // leading zeros; a digest that begins with the byte 0x00 would otherwise give 62
            // digits or fewer.
            return String.format("%064x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Exposes the push, query, APNs and alias operations by forwarding every call, with its arguments
 * as given, to one GtPush object. Constructors take that object from a static map keyed by host
 * and appKey. All IGtPush instances built with the same host and appKey, in any thread, therefore
 * share one GtPush and whatever connection or state it holds. A call such as close() on one
 * instance acts on the object the others use as well.
 */
package com.gexin.rp.sdk.http;

import com.gexin.rp.sdk.base.IAliasResult;
import com.gexin.rp.sdk.base.IBatch;
import com.gexin.rp.sdk.base.IGtAPN;
import com.gexin.rp.sdk.base.IGtAlias;
import com.gexin.rp.sdk.base.IIGtPush;
import com.gexin.rp.sdk.base.IIGtQuery;
import com.gexin.rp.sdk.base.IListProvider;
import com.gexin.rp.sdk.base.IPushEventListener;
import com.gexin.rp.sdk.base.IPushResult;
import com.gexin.rp.sdk.base.IQueryResult;
import com.gexin.rp.sdk.base.impl.AppMessage;
import com.gexin.rp.sdk.base.impl.GroupMessage;
import com.gexin.rp.sdk.base.impl.ListMessage;
import com.gexin.rp.sdk.base.impl.SingleMessage;
import com.gexin.rp.sdk.base.impl.TagTarget;
import com.gexin.rp.sdk.base.impl.Target;
import com.gexin.rp.sdk.exceptions.PushAppException;
import com.gexin.rp.sdk.exceptions.PushSingleException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/*
 * 个推基本推送功能接口实现类。
 * Host、AppKey 相同的实例共享同一个底层 GtPush 对象。
 */
public class IGtPush implements IIGtPush, IIGtQuery, IGtAPN, IGtAlias {

    /**
     * The shared GtPush chosen in the constructor; it is never reassigned, and other instances
     * with the same cache key hold the same reference.
     */
    private GtPush push;

    /**
     * Process-wide cache from "host|appKey|false" to GtPush; entries are added here but nothing
     * here removes them, so each distinct host and appKey pair keeps its GtPush for the life of
     * the class.
     */
    private static final ConcurrentHashMap<String, GtPush> pushMap = new ConcurrentHashMap<String, GtPush>();

    /**
     * Passes a null host, which string concatenation turns into the text "null" in the cache key,
     * so all host-less instances for one appKey share a GtPush.
     */
    public IGtPush(String appKey, String masterSecret) {
        this(null, appKey, masterSecret, null);
    }

    /**
     * Forwards to the host-less form, so it shares the GtPush of IGtPush(appKey, masterSecret) for
     * the same appKey.
     */
    public IGtPush(String appKey, String masterSecret, boolean useSSL) {
        this(null, appKey, masterSecret);
    }

    public IGtPush(String host, String appKey, String masterSecret) {
        this(host, appKey, masterSecret, null);
    }

    @Deprecated
    public IGtPush(String host, String appKey, String masterSecret, Boolean usePool) {
        // usePool is forced to false before the key is built, so every key ends in "|false" and
        // the caller's flag never splits the cache; for example host "h" and appKey "k" give
        // "h|k|false".
        usePool = false;
        // masterSecret is not part of the key, so a later instance with the same host and appKey
        // but another secret reuses the GtPush built with the first secret.
        String key = host + "|" + appKey + "|" + usePool;

        if (!pushMap.containsKey(key)) {
            // If two threads pass the containsKey check together, putIfAbsent keeps whichever
            // GtPush was stored first and the other one is dropped.
            pushMap.putIfAbsent(key, new GtPush(host, appKey, masterSecret));
        }
        // Reads back from the map instead of keeping the object just built, so every caller ends
        // up with the stored instance.
        push = pushMap.get(key);
    }

    public boolean connect() throws IOException {
        return push.connect();
    }

    /**
     * Closes the shared GtPush, which also affects every other IGtPush built with the same host
     * and appKey.
     */
    public void close() throws IOException {
        push.close();
    }

    public IPushResult pushMessageToSingle(SingleMessage message, Target target) throws PushSingleException {
        return push.pushMessageToSingle(message, target);
    }

    public IPushResult pushMessageToSingleByTag(SingleMessage message, TagTarget target) throws PushSingleException {
        return push.pushMessageToSingleByTag(message, target);
    }

    /**
     * Same as the two-argument form, with a caller-chosen requestId passed through to GtPush.
     */
    public IPushResult pushMessageToSingle(SingleMessage message, Target target, String requestId)
            throws PushSingleException {
        return push.pushMessageToSingle(message, target, requestId);
    }

    public IPushResult pushMessageToSingleByTag(SingleMessage message, TagTarget target, String requestId)
            throws PushSingleException {
        return push.pushMessageToSingleByTag(message, target, requestId);
    }

    public void pushMessageToList(ListMessage message, IListProvider listProvider, IPushEventListener listener) {
        push.pushMessageToList(message, listProvider, listener);
    }

    public String getContentId(ListMessage message) {
        return push.getContentId(message);
    }

    public String getContentId(ListMessage message, String taskGroupName) {
        return push.getContentId(message, taskGroupName);
    }

    public boolean cancelContentId(String contentId) {
        return push.cancelContentId(contentId);
    }

    public IPushResult pushMessageToList(String contentId, List<Target> targetList) {
        return push.pushMessageToList(contentId, targetList);
    }

    public IPushResult pushMessageToListByTag(String contentId, List<TagTarget> targetList) {
        return push.pushMessageToListByTag(contentId, targetList);
    }

    public IPushResult pushMessageToApp(AppMessage message) throws PushAppException {
        return push.pushMessageToApp(message);
    }

    public IPushResult pushMessageToApp(AppMessage message, String taskGroupName) throws PushAppException {
        return push.pushMessageToApp(message, taskGroupName);
    }

    public boolean stop(String contentId) {
        return push.stop(contentId);
    }

    public IQueryResult getClientIdStatus(String appId, String clientId) {
        return push.getClientIdStatus(appId, clientId);
    }

    public IQueryResult setClientTag(String appId, String clientId, List<String> tags) {
        return push.setClientTag(appId, clientId, tags);
    }

    public IQueryResult setBadgeForDeviceToken(String badge, String appid, List<String> deviceTokenList) {
        return push.setBadgeForDeviceToken(badge, appid, deviceTokenList);
    }

    public IQueryResult setBadgeForCID(String badge, String appid, List<String> cidList) {
        return push.setBadgeForCID(badge, appid, cidList);
    }

    public IBatch getBatch() {
        return push.getBatch();
    }

    public IPushResult pushAPNMessageToSingle(String appId, String deviceToken, SingleMessage message) {
        return push.pushAPNMessageToSingle(appId, deviceToken, message);
    }

    public IPushResult pushAPNMessageToList(String appId, String contentId, List<String> deviceTokenList) {
        return push.pushAPNMessageToList(appId, contentId, deviceTokenList);
    }

    public String getAPNContentId(String appId, ListMessage message) {
        return push.getAPNContentId(appId, message);
    }

    public IAliasResult bindAlias(String appId, String alias, String clientId) {
        return push.bindAlias(appId, alias, clientId);
    }

    public IAliasResult bindAlias(String appId, List<Target> targetList) {
        return push.bindAlias(appId, targetList);
    }

    public IAliasResult queryClientId(String appId, String alias) {
        return push.queryClientId(appId, alias);
    }

    public IAliasResult queryAlias(String appId, String clientId) {
        return push.queryAlias(appId, clientId);
    }

    public IAliasResult unBindAlias(String appId, String alias, String clientId) {
        return push.unBindAlias(appId, alias, clientId);
    }

    public IAliasResult unBindAliasAll(String appId, String alias) {
        return push.unBindAliasAll(appId, alias);
    }

    public IPushResult getPushResult(String taskId) {
        return push.getPushResult(taskId);
    }

    public IPushResult getUserTags(String appId, String clientId) {
        return push.getUserTags(appId, clientId);
    }

    public IPushResult pushMessageToGroup(String appId, GroupMessage gMessage) {
        return push.pushMessageToGroup(appId, gMessage);
    }

}

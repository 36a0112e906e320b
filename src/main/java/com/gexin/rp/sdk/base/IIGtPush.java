/*
 * Declares the push operations: connecting and closing, single pushes by client, alias or tag,
 * list pushes that first create a content id and then send target lists against it, app-wide and
 * group pushes, stopping a task, and batches of single pushes.
 */
package com.gexin.rp.sdk.base;

import com.gexin.rp.sdk.base.impl.AppMessage;
import com.gexin.rp.sdk.base.impl.GroupMessage;
import com.gexin.rp.sdk.base.impl.ListMessage;
import com.gexin.rp.sdk.base.impl.SingleMessage;
import com.gexin.rp.sdk.base.impl.TagTarget;
import com.gexin.rp.sdk.base.impl.Target;

import java.io.IOException;
import java.util.List;

/*
 * 推送和任务接口
 */
public interface IIGtPush {

    boolean connect() throws IOException;

    void close() throws IOException;

    IPushResult pushMessageToSingle(SingleMessage message, Target target);

    IPushResult pushMessageToSingle(SingleMessage message, Target target, String requestId);

    IPushResult pushMessageToSingleByTag(SingleMessage message, TagTarget target);

    IPushResult pushMessageToSingleByTag(SingleMessage message, TagTarget target, String requestId);

    /**
     * Pulls pages from listProvider until it reports none, and hands the result of each page's
     * push to listener.
     */
    void pushMessageToList(ListMessage message, IListProvider listProvider, IPushEventListener listener);

    String getContentId(ListMessage message);

    String getContentId(ListMessage message, String taskGroupName);

    boolean cancelContentId(String contentId);

    /**
     * contentId comes from getContentId, and one id can serve several target lists in turn.
     */
    IPushResult pushMessageToList(String contentId, List<Target> targetList);

    IPushResult pushMessageToListByTag(String contentId, List<TagTarget> targetList);

    IPushResult pushMessageToApp(AppMessage message);

    IPushResult pushMessageToApp(AppMessage message, String taskGroupName);

    IPushResult pushMessageToGroup(String appId, GroupMessage gMessage);

    boolean stop(String contentId);

    /**
     * Each batch collects single pushes and sends them in one submit.
     */
    IBatch getBatch();
}

/*
 * Queues single-message pushes, each with its own target, so that one submit call sends them
 * together and returns one combined result.
 */
package com.gexin.rp.sdk.base;

import com.gexin.rp.sdk.base.impl.SingleMessage;
import com.gexin.rp.sdk.base.impl.Target;

/*
 * 批量单推：add 收集，submit 一次发送
 */
public interface IBatch {

    void add(SingleMessage message, Target target);

    IPushResult submit();
}

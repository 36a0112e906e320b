/*
 * Supplies push targets one page at a time to a paged list push.
 */
package com.gexin.rp.sdk.base;

import com.gexin.rp.sdk.base.impl.Target;

import java.util.List;

public interface IListProvider {

    // 下一页目标，没有时返回null或空列表
    List<Target> getNextTargets();
}

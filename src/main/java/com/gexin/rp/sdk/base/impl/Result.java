/*
 * Wraps the service's raw answer map as given, so that one type serves push, query and alias
 * calls; callers read fields such as result through getResponse.
 */
package com.gexin.rp.sdk.base.impl;

import com.gexin.rp.sdk.base.IAliasResult;
import com.gexin.rp.sdk.base.IPushResult;
import com.gexin.rp.sdk.base.IQueryResult;

import java.util.Map;

/*
 * 推送、查询和别名调用的结果，保存服务端的应答
 */
public class Result implements IPushResult, IQueryResult, IAliasResult {
    private Map<String, Object> response;

    public Result(Map<String, Object> response) {
        this.response = response;
    }

    public Map<String, Object> getResponse() {
        return response;
    }
}

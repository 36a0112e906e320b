/*
 * Exposes the service's answer to an alias call as a map of response fields.
 */
package com.gexin.rp.sdk.base;

import java.util.Map;

public interface IAliasResult {

    // 服务端的应答
    Map<String, Object> getResponse();
}

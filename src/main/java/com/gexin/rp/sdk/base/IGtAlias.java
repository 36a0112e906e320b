/*
 * Binds, looks up and removes aliases for client ids within an app. The list form of bindAlias
 * binds many alias and client pairs in one call, and unBindAliasAll clears an alias entirely.
 */
package com.gexin.rp.sdk.base;

import com.gexin.rp.sdk.base.impl.Target;

import java.util.List;

/*
 * 别名接口
 */
public interface IGtAlias {

    IAliasResult bindAlias(String appId, String alias, String clientId);

    IAliasResult bindAlias(String appId, List<Target> targetList);

    IAliasResult queryClientId(String appId, String alias);

    IAliasResult queryAlias(String appId, String clientId);

    IAliasResult unBindAlias(String appId, String alias, String clientId);

    IAliasResult unBindAliasAll(String appId, String alias);
}

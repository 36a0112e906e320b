/*
 * Validates push request parameters by checking that a host's scheme agrees with the SSL flag and
 * that a message's transparent appid matches the target's appid, throwing IllegalArgumentException
 * on any mismatch. The Target, TagTarget and list overloads all reduce to the String overload, so
 * every appid check ends in the same null and equality tests.
 */
package com.gexin.rp.sdk.http.utils;

import com.gexin.rp.sdk.base.impl.Message;
import com.gexin.rp.sdk.base.impl.TagTarget;
import com.gexin.rp.sdk.base.impl.Target;

import java.util.List;

public class ParamUtils {

	/**
	 * host和ssl dependency，不满足抛出异常 (https,true)或者(http,false)
	 */
	public static Boolean isValidParam(String host, Boolean useSSL) {
		// A null host skips the check and still returns true, so only a supplied host is
		// validated.
		if (null != host && !isValid(host, useSSL)) {
			throw new IllegalArgumentException(String.format(
					"the arg (%s, %s) is not unified, you can use(https,true) or (http,false), "
							+ "we recommand to use IGtPush(appKey, masterSecret, useSSL)", host, useSSL));
		}

		return true;
	}

	public static Boolean isValid(String host, Boolean useSSL) {
		return !(host.toLowerCase().startsWith("http://") && useSSL)
				&& !(host.toLowerCase().startsWith("https://") && !useSSL);
	}
	
	public static Boolean checkAppid(Message message, Target target) {
		return checkAppid(message, target.getAppId());
	}

	public static Boolean checkAppid(Message message, TagTarget tagTarget) {
		return checkAppid(message, tagTarget.getAppId());
	}

	public static Boolean checkAppid(Message message, List<String> appList) {
		if (appList != null && appList.size() != 0) {
			// Only the first entry is compared, so later appids in the list are not checked.
			return checkAppid(message, appList.get(0));
		}
		throw new IllegalArgumentException("appidList can't be empty");
	}
	
	public static Boolean checkAppid(Message message, String appid) {
		if (message.getData().getTransparent().getAppId() == null || appid == null) {
			throw new IllegalArgumentException("appid can't be null");
		}
		// The comparison is exact and case-sensitive.
		if (!message.getData().getTransparent().getAppId().equals(appid)) {
			throw new IllegalArgumentException("appid must be uniformity");
		}
		return true;
	}
}

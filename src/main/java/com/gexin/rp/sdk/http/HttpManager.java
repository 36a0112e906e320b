/*
 * Sends one request to the URL that PushDomainManager currently picks for a domain key, and
 * reports the outcome back so that later picks can change.
 */
package com.gexin.rp.sdk.http;

import com.gexin.rp.sdk.http.client.GtHttpClient;
import com.gexin.rp.sdk.http.utils.GTConfig;
import com.gexin.rp.sdk.http.utils.PushDomainManager;

import java.util.Map;

/*
 * 向域名管理选出的域名发送请求，并记录域名的使用和失败次数
 */
public class HttpManager {
    /**
     * Timeouts and the try count are read from system properties once, when this manager is built.
     */
    private GtHttpClient client = new GtHttpClient(GTConfig.getHttpConnectionTimeOut(),
            GTConfig.getHttpSoTimeOut(), GTConfig.getHttpTryTimes());

    public Map<String, Object> doPost(String domainKey, Map<String, Object> data, boolean gzip) throws Exception {
        String url = PushDomainManager.getDomainUrl(domainKey);
        PushDomainManager.incrementUseCount(domainKey, url);
        try {
            Map<String, Object> response = client.executePostJson(url, data, gzip, gzip);
            // A success clears this URL's run of consecutive failures.
            PushDomainManager.reSetContinuousFailCount(domainKey, url);
            return response;
        } catch (Exception e) {
            // A failure is counted and reported, then rethrown unchanged to the caller.
            PushDomainManager.incrementFailCount(domainKey, url);
            PushDomainManager.notifyServerError(domainKey, url);
            throw e;
        }
    }
}

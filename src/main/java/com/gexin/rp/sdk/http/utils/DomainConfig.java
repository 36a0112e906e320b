/*
 * Holds the list of domain URLs the service sends back; GtPush fills it from the JSON of a
 * wrong_domain answer.
 */
package com.gexin.rp.sdk.http.utils;

import java.util.List;

/*
 * 服务端下发的域名配置
 */
public class DomainConfig {
    private List<String> domainUrls;

    public List<String> getDomainUrls() {
        return domainUrls;
    }

    public void setDomainUrls(List<String> domainUrls) {
        this.domainUrls = domainUrls;
    }

    public void initDomainConfig(List<String> domainUrls) {
        this.domainUrls = domainUrls;
    }

    public boolean hasDomainConfig() {
        // Returns false for a null or empty list.
        return domainUrls != null && !domainUrls.isEmpty();
    }
}

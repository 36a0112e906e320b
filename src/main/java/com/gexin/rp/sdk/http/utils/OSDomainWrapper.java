/*
 * Tracks, for one app key, the domain URLs a client may use, together with per-URL counts of uses,
 * total failures and consecutive failures. The state map follows the URL order of the
 * configuration, assignUseDomaim takes its first two entries as main and standby, and fusing
 * switches reads from main to standby. Mutators are synchronized and replace whole maps, while
 * readers go through volatile fields without locking.
 */
package com.gexin.rp.sdk.http.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

// 一个appkey的域名配置和每个域名的使用状态
public class OSDomainWrapper {
    private String appKey;
    private boolean isSSL;
    // 指定了host时为true，不再向服务端取域名配置
    private boolean isAssigned;
    /**
     * Null when no host was given, which also makes isAssigned false.
     */
    private List<String> domainUrls;
    /**
     * Must be set before initDomainStateMap, isSingleDomain or sortDomainByRule run, because all
     * three read it.
     */
    private DomainConfig domainConfig;
    private String domainHash;
    /**
     * Volatile and replaced as a whole rather than edited in place, so readers without the lock
     * see either the old map or the new one. Its insertion order decides which URLs are main and
     * standby.
     */
    private volatile Map<String, DomainState> domainStateMap = new LinkedHashMap<String, DomainState>();
    private volatile String mainUrl;
    private volatile String standbyUrl;
    /**
     * When true, getUsableDomainUrl answers standbyUrl instead of mainUrl.
     */
    private volatile boolean mainUrlFusing;
    private int allFusingCount;
    private int intervalFusingCount;

    /**
     * failCount only ever grows, while continuousFailCount returns to zero on a success or a
     * reset.
     */
    private static class DomainState {
        int useCount;
        int failCount;
        int continuousFailCount;
    }

    public OSDomainWrapper(String appKey, List<String> domainUrls, boolean isSSL) {
        this.appKey = appKey;
        this.domainUrls = domainUrls;
        this.isAssigned = domainUrls != null;
        this.isSSL = isSSL;
    }

    /**
     * Drops every count and rebuilds the map from the URLs in domainConfig.
     */
    public synchronized void initDomainStateMap() {
        domainStateMap = new LinkedHashMap<String, DomainState>();
        updateDomainStateMap(domainConfig.getDomainUrls());
    }

    // 状态表换成这些域名，按这个顺序，保留已有的状态
    public synchronized void updateDomainStateMap(List<String> urls) {
        Map<String, DomainState> map = new LinkedHashMap<String, DomainState>();
        for (String url : urls) {
            // For example, a map {A, B} with urls [B, C] yields {B with its counts, C fresh}, and
            // A's counts are dropped.
            DomainState state = domainStateMap.get(url);
            map.put(url, state == null ? new DomainState() : state);
        }
        domainStateMap = map;
    }

    public boolean isSingleDomain() {
        return domainConfig.getDomainUrls().size() == 1;
    }

    public synchronized void assignUseDomaim() {
        List<String> urls = new ArrayList<String>(domainStateMap.keySet());
        // An empty map throws here. With one URL, for example [A], standby falls back to main, so
        // both are A; fusing is reset as well.
        mainUrl = urls.get(0);
        standbyUrl = urls.size() > 1 ? urls.get(1) : mainUrl;
        mainUrlFusing = false;
    }

    public String getUsableDomainUrl() {
        return mainUrlFusing ? standbyUrl : mainUrl;
    }

    // 能连通的域名，失败次数少的在前，相同时按配置顺序
    public List<String> sortDomainByRule() {
        List<String> urls = new ArrayList<String>();
        for (String url : domainConfig.getDomainUrls()) {
            try {
                // A false answer or an exception from the probe drops the URL.
                if (PushDomainManager.detectHost(url)) {
                    urls.add(url);
                }
            } catch (Exception e) {
                // 连不上的域名不用
            }
        }
        // Collections.sort is stable, so equal fail counts keep config order; for example, A=2,
        // B=0 and C=2 sort to B, A, C. URLs missing from the state map count as zero.
        Collections.sort(urls, new Comparator<String>() {
            public int compare(String a, String b) {
                return getState(a).failCount - getState(b).failCount;
            }
        });
        return urls;
    }

    public boolean isFailCountOverLimit(String url) {
        return getState(url).continuousFailCount >= GTConfig.getDomainFailLimit();
    }

    public String getUsableStandbyUrl() {
        // Picks the first URL in map order that is not main and is under the limit. If there is
        // none, main is returned, so a caller can get the same URL back.
        for (String url : domainStateMap.keySet()) {
            if (!url.equals(mainUrl) && !isFailCountOverLimit(url)) {
                return url;
            }
        }
        return mainUrl;
    }

    private DomainState getState(String url) {
        // An unknown URL gets a fresh state that is not stored, so its counts read as zero and
        // increments to it are lost.
        DomainState state = domainStateMap.get(url);
        return state == null ? new DomainState() : state;
    }

    public synchronized void incrementUseCount(String url) {
        getState(url).useCount++;
    }

    public synchronized void incrementFailCount(String url) {
        getState(url).failCount++;
        getState(url).continuousFailCount++;
    }

    public synchronized void reSetContinuousFailCount(String url) {
        getState(url).continuousFailCount = 0;
    }

    public synchronized void reSetAllContinuousFailCount() {
        // Zeroes the consecutive-failure run of every tracked URL; total fail counts stay.
        for (DomainState state : domainStateMap.values()) {
            state.continuousFailCount = 0;
        }
    }

    public synchronized void incrementAllFusingCount() {
        allFusingCount++;
    }

    public synchronized void incrementIntervalFusingCount() {
        intervalFusingCount++;
    }

    public String getAppKey() {
        return appKey;
    }

    public boolean isSSL() {
        return isSSL;
    }

    public boolean isAssigned() {
        return isAssigned;
    }

    public List<String> getDomainUrls() {
        return domainUrls;
    }

    public void setDomainUrls(List<String> domainUrls) {
        this.domainUrls = domainUrls;
    }

    public DomainConfig getDomainConfig() {
        return domainConfig;
    }

    public void setDomainConfig(DomainConfig domainConfig) {
        this.domainConfig = domainConfig;
    }

    public void setDomainHash(String domainHash) {
        this.domainHash = domainHash;
    }

    public String getMainUrl() {
        return mainUrl;
    }

    public void setMainUrlFusing(boolean mainUrlFusing) {
        this.mainUrlFusing = mainUrlFusing;
    }

    public void setStandbyUrl(String standbyUrl) {
        this.standbyUrl = standbyUrl;
    }
}

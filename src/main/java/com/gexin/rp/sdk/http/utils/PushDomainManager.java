/*
 * Keeps per-key push domain state in a shared map of OSDomainWrapper objects and decides which URL
 * requests should go to. initOSDomain fetches a domain config from the server by trying each host
 * in turn, falls back to a locally built config, assigns a domain and registers the wrapper. A
 * daemon thread and cycleTestAsync both run screenDomain, which re-ranks the domains of each
 * multi-domain wrapper and resets its failure state. The isScreenDomain flag lets only one
 * screening run at a time. Callers report use and failure counts through static methods keyed by
 * domainKey, and the notify methods trigger re-screening after errors.
 */
package com.gexin.rp.sdk.http.utils;

import com.alibaba.fastjson.JSONObject;
import com.gexin.rp.sdk.http.GtHttpProxy;
import com.gexin.rp.sdk.http.client.GtHttpClient;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 管理所有推送域名和相关信息
 */
public class PushDomainManager {
	
	/**
	 * One client is shared by the domain probes and the config fetches, so setting a proxy through
	 * initProxy affects both.
	 */
	private static final GtHttpClient client = new GtHttpClient(GTConfig.getHttpConnectionTimeOut(), 
			GTConfig.getHttpSoTimeOut(), 1);
	/**
	 * The accessors below dereference the lookup directly, so initOSDomain must have registered a
	 * key before it is used there.
	 */
	public static final Map<String, OSDomainWrapper> domainMap = new ConcurrentHashMap<String, OSDomainWrapper>();
	
	/**
	 * Set to true by whichever caller starts a screening run and reset in screenDomain's finally
	 * block, so runs never overlap.
	 */
	private static AtomicBoolean isScreenDomain = new AtomicBoolean(false);
	
	static
	{
		Thread screenDomainThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// The sleep sits in a finally block, so the interval applies even if screening
				// throws, and interrupts are ignored so the loop never ends.
				while(true) {
					try {
						// If an async run already holds the flag, this tick is skipped.
						if(isScreenDomain.compareAndSet(false, true)) {
							screenDomain();
						}
					} finally {
						try {
							Thread.sleep(GTConfig.getScreenDomainInterval());
						} catch (InterruptedException e) {

						}
					}
					
				}
			}
			
		}, "screenDomainThread");
		// As a daemon, the thread does not keep the JVM alive.
		screenDomainThread.setDaemon(true);
		screenDomainThread.start();
    }

	/**
	 * 域名筛选
	 * 遍历存储的所有appid对应的对象，
	 * 根据规则挑选当前能用的域名
	 */
	private static void screenDomain() {
		try {
			for(String key : domainMap.keySet()) {
				OSDomainWrapper osDomainWrapper = domainMap.get(key);
				// A single-domain wrapper has nothing to choose between, so it is not re-ranked.
				if(osDomainWrapper.isSingleDomain()) {
					continue;
				}
				List<String> domains = osDomainWrapper.sortDomainByRule();
				// An empty or null ranking leaves the current assignment and counters unchanged.
				if (domains != null && !domains.isEmpty()) {
					osDomainWrapper.updateDomainStateMap(domains);
					osDomainWrapper.assignUseDomaim();
					// 更新域名后appkey下的整体信息也需要重置
					clearStatus(osDomainWrapper);
				}
			}
			
		} catch (Exception e) {
			// Any exception stops the loop, so the remaining wrappers wait for the next run.
			return;
		} finally {
			isScreenDomain.compareAndSet(true, false);
		}
	}
	
	/**
	 * 清除appkey的key域名的失败次数，
	 * 更新了域名后，相当于全新的开始针对域名的访问
	 * @param osDomainWrapper
	 */
	private static void clearStatus(OSDomainWrapper osDomainWrapper) {
		osDomainWrapper.setMainUrlFusing(false);
		osDomainWrapper.reSetAllContinuousFailCount();
	}

	/**
	 * 测试域名的连接速度
	 * @param host
	 */
	private static long getResponseTime(String host){
		try {
			long start = System.currentTimeMillis();
			
			client.executeHead(host);

			long end = System.currentTimeMillis();
			return end - start;
		} catch (Throwable e){
			// A failed probe counts as the slowest possible time, so a host that cannot be reached
			// ranks last.
			return Long.MAX_VALUE;
		}
	}
	
	public static boolean detectHost(String host) throws Exception {
		return client.executeHead(host);
	}

	/**
	 * 初始化host
	 * @param domainKey
	 * @param wrapper
	 */
	public static void initOSDomain(String domainKey, OSDomainWrapper wrapper) {
		// Only unassigned wrappers fetch a remote config, and a null URL list is first replaced by
		// the defaults for the wrapper's SSL setting.
		if (!wrapper.isAssigned()) {
			List<String> domainUrls = wrapper.getDomainUrls();
			if (domainUrls == null) {
				domainUrls = GTConfig.getDefaultDomainUrl(wrapper.isSSL());
				wrapper.setDomainUrls(domainUrls);
			}
			
			getDomainConfig(wrapper, domainUrls);
		}
		// If the fetch failed or returned no config, a config is built from the wrapper's own URL
		// list.
		if(wrapper.getDomainConfig() == null) {
			DomainConfig domainConfig = new DomainConfig();
			domainConfig.initDomainConfig(wrapper.getDomainUrls());
			wrapper.setDomainConfig(domainConfig);
		}

		// The state map has to exist before assignUseDomaim picks a domain, and screening is
		// started only after the wrapper is registered so that it sees this wrapper.
		wrapper.initDomainStateMap();
		wrapper.assignUseDomaim();
		addOSDomainWrapper(domainKey, wrapper);
		cycleTestAsync();
    }
	
	private static void getDomainConfig(OSDomainWrapper wrapper, List<String> domainUrls) {
		Map<String, Object> rst = getDomainConfig(domainUrls, wrapper.getAppKey());
		if (rst != null) {
			if (rst.get("domainConfig") != null) {
				wrapper.setDomainConfig((DomainConfig) rst.get("domainConfig"));
			}
			if (rst.get("domainHash") != null) {
				wrapper.setDomainHash((String) rst.get("domainHash"));
			}
		}
	}
	
	private static Map<String, Object> getDomainConfig(List<String> hosts, String appKey) {
		
		Map<String, Object> postData = new HashMap<String, Object>(2);
		postData.put("action", "getDomainConfigAction");
		postData.put("appkey", appKey);
		
		// Hosts are tried in order, and one that throws or answers a result other than "ok" is
		// skipped. The first "ok" wins, and the method returns null if no host answers "ok".
		for(String host : hosts) {
			try {
				Map<String, Object> response = client.executePostJson(host, postData, false, false);
				String domainConfig = (String) response.get("domainConfig");
				String result = (String) response.get("result");
				if(!"ok".equals(result)) {
					continue;
				}
				
				Map<String, Object> rst = new HashMap<String, Object>();
				if(domainConfig != null) {
					DomainConfig domainConfigDto = JSONObject.parseObject(domainConfig, DomainConfig.class);
					rst.put("domainConfig", domainConfigDto);
					rst.put("domainHash", response.get("domainHash"));
					return rst;
				}
				
				// An "ok" reply without a config still returns the hash so the wrapper can record
				// it.
				rst.put("domainHash", response.get("domainHash"));
				return rst;
			} catch (Exception e) {
				continue;
			}
		}

		return null;
		
	}
	
	public static void notifyDomainError(String domainKey, DomainConfig domainConfig) {
		OSDomainWrapper wrapper = domainMap.get(domainKey);
		if(wrapper != null) {
			// Unknown keys and empty configs are ignored, so the current assignment stays in
			// place.
			if(domainConfig == null || !domainConfig.hasDomainConfig()) {
				return;
			}
			wrapper.setDomainConfig(domainConfig);
			wrapper.initDomainStateMap();
			wrapper.assignUseDomaim();
			cycleTestAsync();
		}
	}
	
	public static void notifyServerError(String domainKey, String url) {
		OSDomainWrapper wrapper = domainMap.get(domainKey);
		if(wrapper == null) {
			return;
		}
		// Nothing happens until this URL's failures pass the limit. After that the main URL is
		// fused and its counters are raised, while a failing standby is replaced.
		if(wrapper.isFailCountOverLimit(url)) {
			if(url.equals(wrapper.getMainUrl())) {
				wrapper.setMainUrlFusing(true);
				wrapper.incrementAllFusingCount();
				wrapper.incrementIntervalFusingCount();
			} else {
				wrapper.setStandbyUrl(wrapper.getUsableStandbyUrl());
			}
			cycleTestAsync();
		}
	}
	
	public static void cycleTestAsync() {
		// A new thread is started only if no screening is running, so a request made during a run
		// is dropped.
		if(isScreenDomain.compareAndSet(false, true)) {
			new Thread(new Runnable(){

				public void run() {
					screenDomain();
				}
				
			}, "screenDomain").start();
		}
	}

	public static String getMainUrl(String domainKey) {
		return domainMap.get(domainKey).getMainUrl();
	}

	public static void reSetContinuousFailCount(String domainKey, String url){
		domainMap.get(domainKey).reSetContinuousFailCount(url);
	}

	public static void incrementUseCount(String domainKey, String url){
		domainMap.get(domainKey).incrementUseCount(url);
	}

	public static void incrementFailCount(String domainKey, String url){
		domainMap.get(domainKey).incrementFailCount(url);
	}
	
	/**
	 * 存储域名信息
	 * @param domainKey
	 * @param wrapper
	 */
	private static void addOSDomainWrapper(String domainKey, OSDomainWrapper wrapper){
		if(wrapper == null) {
			return;
		}
		// Putting a wrapper under an existing key replaces the earlier wrapper.
		synchronized(domainMap) {
			domainMap.put(domainKey, wrapper);
		}
	}

	public static void initProxy(GtHttpProxy proxy) {
		client.setProxy(proxy);
		
	}
	
	public static String getDomainUrl(String domainKey) {
		OSDomainWrapper osDomainWrapper = domainMap.get(domainKey);
		return osDomainWrapper.getUsableDomainUrl();
	}
	
	public static String buildSerial() {
		int p = getProcessID();
		// Produces "pid-millis-random" with a random part from 0 to 9999, for example
		// "1234-1000-42".
		return p + "-" + System.currentTimeMillis() + "-" + new Random().nextInt(10000);
	}
	
	public static final int getProcessID() {
		int processID = 0;
		try {
			RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
			// The runtime name is commonly "pid@hostname". A prefix that is not numeric falls back
			// to 0.
			processID = Integer.parseInt(runtimeMXBean.getName().split("@")[0]);
		} catch (NumberFormatException e) {
			processID = 0;
		}
		return processID;
	}
}

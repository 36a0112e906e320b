/*
 * Reads SDK settings from JVM system properties on every call, and uses the default when a
 * property is unset.
 */
package com.gexin.rp.sdk.http.utils;

import java.util.Arrays;
import java.util.List;

/*
 * 配置，读系统属性，没有时用默认值
 */
public class GTConfig {

    public static List<String> getDefaultDomainUrl(boolean useSSL) {
        String urls = System.getProperty("sdk.domainUrls", useSSL ? "https://localhost:8080/" : "http://localhost:8080/");
        return Arrays.asList(urls.split(","));
    }

    public static int getHttpConnectionTimeOut() {
        // Integer.getInteger also returns the default when the property is not a valid integer.
        return Integer.getInteger("sdk.http.connectTimeout", 10000);
    }

    public static int getHttpSoTimeOut() {
        return Integer.getInteger("sdk.http.soTimeout", 30000);
    }

    public static int getHttpTryTimes() {
        return Integer.getInteger("sdk.http.tryTimes", 3);
    }

    public static long getScreenDomainInterval() {
        return Long.getLong("sdk.screenDomainInterval", 60000);
    }

    public static int getDomainFailLimit() {
        // With the default of 3, a URL counts as over the limit after three failures in a row.
        return Integer.getInteger("sdk.domainFailLimit", 3);
    }

    public static boolean isNeedLog() {
        // Returns true only when the property equals "true", ignoring case; an unset property
        // gives false.
        return Boolean.getBoolean("sdk.needLog");
    }
}

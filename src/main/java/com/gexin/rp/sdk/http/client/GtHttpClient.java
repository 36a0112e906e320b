/*
 * Sends POST and HEAD requests through HttpURLConnection, with timeouts and a retry count fixed
 * per client. The JSON and String helpers encode the body to bytes and hand it to
 * executePostBytes. That method optionally gzips the body and retries on IOException. It
 * optionally gunzips the reply. setPostProperties configures each connection, and executePost
 * writes the body and reads a 200 reply. executeHead checks that a URL answers 200, retrying on
 * any exception. A proxy given to setProxy is used by connections opened after that call.
 */
package com.gexin.rp.sdk.http.client;

import com.alibaba.fastjson.JSON;
import com.gexin.rp.sdk.base.uitls.GZipUtils;
import com.gexin.rp.sdk.http.GtHttpProxy;
import com.gexin.rp.sdk.http.HttpManager;
import com.gexin.rp.sdk.http.utils.GTConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Map;
import java.util.logging.Logger;

/**
 * 对HTTP客户端的一些封装
 */
public class GtHttpClient {
    /**
     * Read and connect timeouts are in milliseconds, as HttpURLConnection takes them, and the
     * constructor rejects zero or negative values.
     */
    private int httpSoTimeOut;
    private int httpConnectTimeOut;
    /**
     * Total attempts per request, including the first; the constructor always overwrites this
     * default with its own positive argument.
     */
    private int maxHttpTryTime = 3;
    private GtHttpProxy proxy;

    private Logger logger = Logger.getLogger(HttpManager.class.getName());
    private static boolean isLog = GTConfig.isNeedLog();

    /**
     * Rejects any non-positive value with IllegalArgumentException, which guarantees that both
     * retry loops run at least once.
     */
    public GtHttpClient(int httpConnectTimeOut, int httpSoTimeOut, int maxHttpTryTime) {
        if (httpConnectTimeOut <= 0) {
            throw new IllegalArgumentException("httpConnectTimeOut must be greater than 0.");
        }
        if (httpSoTimeOut <= 0) {
            throw new IllegalArgumentException("httpSoTimeOut must be greater than 0.");
        }
        if (maxHttpTryTime <= 0) {
            throw new IllegalArgumentException("maxHttpTryTime must be greater than 1.");
        }

        this.httpSoTimeOut = httpSoTimeOut;
        this.httpConnectTimeOut = httpConnectTimeOut;
        this.maxHttpTryTime = maxHttpTryTime;
    }

    /**
     * 发送json到HTTP Server
     *
     * @param urlString  url
     * @param postJson   post Json
     * @param postGZip   是否在post的body中压缩
     * @param acceptGZip 是否在返回中压缩
     * @return Map
     * @throws ProtocolException
     * @throws IOException
     */
    public Map<String, Object> executePostJson(String urlString, Map<String, Object> postJson, boolean postGZip, boolean acceptGZip) throws ProtocolException, IOException, Exception {
        // The map's "action" entry, if present, is cast to String and sent as the Gt-Action
        // header; a non-String value makes the cast fail, and a missing one sends no header.
        byte[] postData = JSON.toJSONBytes(postJson);
        byte[] responseData = executePostBytes(urlString, postData, postGZip, acceptGZip, (String) postJson.get("action"));
        // The reply must be a JSON object, parsed into a Map after any gunzip done by
        // executePostBytes.
        return JSON.parseObject(responseData, Map.class);

    }

    /**
     * 发送String（通常是Json String）到HTTP Server
     *
     * @param urlString  url
     * @param postData   post String / Json
     * @param postGZip   是否在post的body中压缩
     * @param acceptGZip 是否在返回中压缩
     * @return String
     * @throws UnsupportedEncodingException
     * @throws ProtocolException
     * @throws IOException
     */
    public String executePostString(String urlString, String postData, boolean postGZip, boolean acceptGZip) throws UnsupportedEncodingException, ProtocolException, IOException, Exception {
        // Encodes the body as UTF-8 and sends no Gt-Action header; the reply bytes are decoded as
        // UTF-8 too.
        byte[] postDataBytes = postData.getBytes("UTF-8");
        byte[] responseDataBytes = executePostBytes(urlString, postDataBytes, postGZip, acceptGZip, null);
        return new String(responseDataBytes, "UTF-8");
    }

    public byte[] executePostBytes(String urlString, byte[] postData, boolean postGZip, boolean acceptGZip, String action) throws ProtocolException, IOException, Exception {

        if (postGZip) {
            // Compression happens once, before the loop, so each retry sends the same compressed
            // bytes.
            postData = GZipUtils.compress(postData);
        }

        // 失败时重试，最多 maxHttpTryTime 次
        int tryTime = 0;
        byte[] response = null;
        // Every attempt opens a new connection, because a used one can't be written again. A
        // non-200 status raises HttpRetryException, which is an IOException, so it is retried just
        // like a network failure.
        while (tryTime < maxHttpTryTime) {
            // 建立连接
            HttpURLConnection conn = getHttpURLConnection(urlString);
            // The connection is opened before this try, so a bad scheme or MalformedURLException
            // propagates at once and is not retried.
            try {
                setPostProperties(conn, postData, postGZip, acceptGZip, action);
                response = executePost(conn, postData);
                break;
            } catch (IOException e) {
                // tryTime counts failures; with maxHttpTryTime 3, failures one and two retry and
                // the third is rethrown, giving three attempts in all. Exceptions that are not
                // IOException skip this catch and are not retried.
                tryTime++;
                if (tryTime < maxHttpTryTime) {
                    continue;
                }
                throw e;
            } finally {
                // Runs on success and on failure, so each attempt's connection is released before
                // the next one is opened.
                if (conn != null) conn.disconnect();
            }
        }

        if (acceptGZip) {
            // Expects a gzipped body whenever one was asked for; response is non-null here because
            // the loop ends only by break or throw.
            response = GZipUtils.decompress(response);
        }

        return response;
    }

    private void setPostProperties(HttpURLConnection conn, byte[] postData, boolean postGZip, boolean acceptGZip, String action) throws ProtocolException {
        // 设置请求方法
        conn.setRequestMethod("POST");

        //Post请求不能使用缓存
        conn.setUseCaches(false);

        conn.setRequestProperty("Content-Type", "text/html;charset=UTF-8");
        if (action != null) {
            conn.setRequestProperty("Gt-Action", action);
        }

        //允许POST
        conn.setDoOutput(true);

        //允许输入
        conn.setDoInput(true);

        //连接超时
        conn.setConnectTimeout(httpConnectTimeOut);

        //读数据超时
        conn.setReadTimeout(httpSoTimeOut);

        if (postGZip) {
            conn.setRequestProperty("Content-Encoding", "gzip");
            // This is the length of the compressed bytes, since postData was gzipped before this
            // call.
            conn.setRequestProperty("Content-Length", String.valueOf(postData.length));
        }

        if (acceptGZip) {
            conn.setRequestProperty("Accept-Encoding", "gzip");
        }
    }

    private HttpURLConnection getHttpURLConnection(String urlString) throws MalformedURLException, IOException {
        String lowerUrl = urlString.toLowerCase();
        if (!lowerUrl.startsWith("http://") && !lowerUrl.startsWith("https://")) {
            throw new IllegalArgumentException("url(" + urlString + ") must start with \"http://\" or \"https://\"");
        }

        URL url = new URL(urlString);
        // openConnection does not connect yet, so method, headers and timeouts can still be set
        // afterwards.
        return (HttpURLConnection) (proxy == null ? url.openConnection() : url.openConnection(proxy));
    }

    public void setProxy(GtHttpProxy proxy) {
        this.proxy = proxy;
    }

    /**
     * 将数据发送到HTTP Server并获取返回
     *
     * @throws IOException 返回码不为200时抛出HttpRetryException
     */
    private static byte[] executePost(HttpURLConnection conn, byte[] postData) throws IOException {
        BufferedOutputStream bos = null;
        try {
            //准备数据
            bos = new BufferedOutputStream(conn.getOutputStream());
            bos.write(postData);
            bos.flush();
        } finally {
            if (bos != null) {
                // Closing the body stream finishes the request before the status is read.
                bos.close();
            }
        }

        //获取结果
        int responseCode = conn.getResponseCode();
        if (responseCode == HttpURLConnection.HTTP_OK) {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(conn.getInputStream());

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int len;
                // Copies the whole reply into memory in 4096-byte chunks until end of stream.
                while ((len = bis.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }

                return out.toByteArray();
            } finally {
                if (bis != null) {
                    bis.close();
                }
            }
        }
        // Any status other than 200, including other 2xx codes, ends here; the code travels in the
        // exception and the reply body is not read.
        throw new HttpRetryException("Http Response Error.", responseCode);
    }

    /**
     * 发送HEAD请求
     *
     * @param urlString
     * @return 返回200时为true，否则重试后抛出异常
     * @throws MalformedURLException
     * @throws IOException
     * @throws Exception
     */

    public boolean executeHead(String urlString) throws MalformedURLException, IOException, Exception {
        HttpURLConnection conn = getHttpURLConnection(urlString);
        try {
            // 设置请求方法
            conn.setRequestMethod("HEAD");

            //不使用缓存
            conn.setUseCaches(false);

            conn.setRequestProperty("Content-Type", "text/html;charset=UTF-8");

            //不写请求体
            conn.setDoOutput(false);

            //允许输入
            conn.setDoInput(true);

            //连接超时
            conn.setConnectTimeout(httpConnectTimeOut);

            //读数据超时
            conn.setReadTimeout(httpSoTimeOut);

            // 失败时重试，最多 maxHttpTryTime 次
            int tryTime = 0;
            while (tryTime < maxHttpTryTime) {
                try {
                    // Each retry reuses this one connection object rather than opening a new one
                    // as executePostBytes does.
                    conn.connect();
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        return true;
                    } else {
                        throw new HttpRetryException("Response Code Error", responseCode, urlString);
                    }
                } catch (Exception e) {
                    tryTime++;
                    if (tryTime < maxHttpTryTime) {
                        continue;
                    }

                    throw e;
                }
            }
            return false;

        } finally {
            if (conn != null) {
                // Also runs after return true, so the connection is dropped whether the check
                // succeeds or fails.
                conn.disconnect();
            }
        }
    }

}

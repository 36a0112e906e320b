/*
 * An HTTP proxy at a given host and port, built on java.net.Proxy.
 */
package com.gexin.rp.sdk.http;

import java.net.InetSocketAddress;
import java.net.Proxy;

/*
 * HTTP代理
 */
public class GtHttpProxy extends Proxy {

    public GtHttpProxy(String host, int port) {
        super(Type.HTTP, new InetSocketAddress(host, port));
    }
}

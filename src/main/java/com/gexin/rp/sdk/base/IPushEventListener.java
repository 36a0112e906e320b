/*
 * Receives the result of each page sent during a paged list push.
 */
package com.gexin.rp.sdk.base;

public interface IPushEventListener {

    void onPushResult(IPushResult result);
}

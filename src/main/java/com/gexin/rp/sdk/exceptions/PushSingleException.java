/*
 * Unchecked failure of a single push that keeps the request id the failed call was sent with.
 */
package com.gexin.rp.sdk.exceptions;

/*
 * 单推失败，带上requestId以便用它重试
 */
public class PushSingleException extends RuntimeException {
    private String requestId;

    public PushSingleException(String message, String requestId, Throwable cause) {
        super(message, cause);
        this.requestId = requestId;
    }

    public String getRequestId() {
        return requestId;
    }
}

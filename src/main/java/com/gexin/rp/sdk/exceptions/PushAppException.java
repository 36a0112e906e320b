/*
 * Unchecked failure of an app-wide push that wraps the underlying cause.
 */
package com.gexin.rp.sdk.exceptions;

/*
 * 应用群推失败
 */
public class PushAppException extends RuntimeException {

    public PushAppException(String message, Throwable cause) {
        super(message, cause);
    }
}

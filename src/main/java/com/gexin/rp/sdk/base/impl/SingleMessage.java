/*
 * Marks a message meant for one target or for a batch entry; it adds nothing to Message.
 */
package com.gexin.rp.sdk.base.impl;

public class SingleMessage extends Message {
}

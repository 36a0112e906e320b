/*
 * Marks a message meant for list pushes; it adds nothing to Message.
 */
package com.gexin.rp.sdk.base.impl;

public class ListMessage extends Message {
}

/*
 * Stand-in for the Hyphenate chat SDK: the common type of a message's body (text or image).
 */
package com.hyphenate.chat;

public abstract class EMMessageBody {
}

/*
 * Stand-in for the Hyphenate chat SDK: the checked exception that its message getters throw, e.g.
 * when a message attribute is absent.
 */
package com.hyphenate.exceptions;

public class HyphenateException extends Exception {

    public HyphenateException(String message) {
        super(message);
    }
}

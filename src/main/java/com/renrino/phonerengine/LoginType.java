package com.renrino.phonerengine;

/** How a session is asked for on behalf of other accounts. */
public enum LoginType {
    /** The device's receipts belong to several accounts. */
    MULTIPLE_USER
}

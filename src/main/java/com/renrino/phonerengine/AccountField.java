package com.renrino.phonerengine;

/** Account credentials that can be set or changed. */
public enum AccountField {
    USERNAME,
    PASSWORD
}

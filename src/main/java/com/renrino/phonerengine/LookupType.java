package com.renrino.phonerengine;

/** A free caller-name lookup, or a detailed lookup paid with credits. */
public enum LookupType {
    NAME_LOOKUP,
    DETAIL_LOOKUP
}

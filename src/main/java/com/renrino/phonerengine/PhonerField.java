package com.renrino.phonerengine;

/** Settings of a phone number, by the key the server stores them under. */
public enum PhonerField {
    NAME("name");

    public final String key;

    PhonerField(String key) {
        this.key = key;
    }
}

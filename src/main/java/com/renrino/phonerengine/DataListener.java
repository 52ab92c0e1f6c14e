package com.renrino.phonerengine;

/** Told when data the engine keeps changes ("userInfo", ...). */
public interface DataListener {
    void onDataChanged(String key, Object data);
}

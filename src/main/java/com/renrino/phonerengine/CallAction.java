package com.renrino.phonerengine;

/** What the callee does with an incoming call, as the server is told. */
public enum CallAction {
    ACCEPTNEW,
    REJECT
}

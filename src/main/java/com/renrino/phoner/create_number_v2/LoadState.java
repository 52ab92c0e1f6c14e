package com.renrino.phoner.create_number_v2;

/** The state of one of a screen's loads. */
public enum LoadState {
    WAITING, SUCCESS, FAILED
}

package com.renrino.phonerengine;

/** Told when the engine's copy of the account changes. */
public interface PhonerEngineListener {
    void onAccountUpdated();

    void onBalanceUpdated();

    void onNumbersUpdated();

    void onDisconnected();

    void onConnected();

    void onSettingsUpdated();
}

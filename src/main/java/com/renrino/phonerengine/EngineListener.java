package com.renrino.phonerengine;

/** Told how the engine's connection to the server and the account's sync are going. */
public interface EngineListener {
    void onEngineConnecting();

    void onEngineConnected();

    void onEngineDisconnected();

    void onEngineSyncing();

    void onEngineSynced();

    /** The account is set up on this device: the screens can show it. */
    void onEngineReady();
}

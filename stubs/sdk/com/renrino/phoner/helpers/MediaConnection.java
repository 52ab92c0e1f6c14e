/*
 * Stand-in for the call's audio path, which is a device: the microphone, the speaker and the media
 * connection to the switch server with the TURN credentials. It lets a call connect without sound:
 * it keeps the state that the call's controls set (muted, speaker, held) and the keypad tones sent.
 */
package com.renrino.phoner.helpers;

import android.os.Handler;
import android.os.Looper;

public class MediaConnection {
    public interface Listener {
        void onMediaConnected();
    }

    /** The connection opened last (the device's audio path can carry one call at a time). */
    public static MediaConnection current;

    private final StringBuilder tones = new StringBuilder();
    private boolean muted;
    private boolean speakerOn;
    private boolean held;
    private boolean open;

    /** Opens the media connection to the switch server; the listener hears when it is up. */
    public void connect(String switchServerAddress, String clientToken, String turnUserName, String turnPassword,
                        Listener listener) {
        open = true;
        current = this;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (open) listener.onMediaConnected();
        });
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void setSpeakerOn(boolean speakerOn) {
        this.speakerOn = speakerOn;
    }

    public void setHeld(boolean held) {
        this.held = held;
    }

    public boolean isHeld() {
        return held;
    }

    public boolean isMuted() {
        return muted;
    }

    public boolean isSpeakerOn() {
        return speakerOn;
    }

    public void sendDtmf(String digit) {
        tones.append(digit);
    }

    /** The keypad tones sent so far. */
    public String getSentTones() {
        return tones.toString();
    }

    public void close() {
        open = false;
    }
}

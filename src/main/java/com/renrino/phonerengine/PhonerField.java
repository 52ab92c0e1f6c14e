package com.renrino.phonerengine;

/** Settings of a phone number, by the key the server stores them under. */
public enum PhonerField {
    NAME("name"),
    COLOR("color"),
    NOTIFICATION_PRIVACY("notificationPrivacy"),
    CALL_RECORDING("callRecording"),
    NOTIFICATION_SOUND("notificationSound"),
    RINGTONE("ringtone"),
    DO_NOT_DISTURB("doNotDisturb"),
    VOIP_FALLBACK("voipFallback"),
    VOIP_FALLBACK_ENDPOINT("voipFallbackEndpoint");

    public final String key;

    PhonerField(String key) {
        this.key = key;
    }
}

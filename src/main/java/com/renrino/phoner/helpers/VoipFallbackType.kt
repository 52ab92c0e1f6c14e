package com.renrino.phoner.helpers

/** What happens to a call that a number misses, by the value the server stores. */
enum class VoipFallbackType(val value: String) {
    DEFAULT("default"),
    OFF("off"),
    VOICEMAIL("voicemail"),
    CALL_FORWARD("forward");
}

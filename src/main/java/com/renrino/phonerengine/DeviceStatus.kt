package com.renrino.phonerengine

/** What the server said of this device for eSIM data plans. */
enum class DeviceStatus {
    VALID, INVALID, UNCHECKED
}

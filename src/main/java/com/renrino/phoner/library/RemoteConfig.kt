package com.renrino.phoner.library

/** Values the app's behaviour is tuned by, with the defaults of this build. */
object RemoteConfig {
    private val values = mutableMapOf<String, Any>(
        "subs_verify_wall" to true,
        "show_credit_subscription" to false,
        "show_package_subscription" to true,
        "freeNumberExpireDaysInactive" to 30
    )

    @JvmStatic
    fun getBoolean(key: String): Boolean = values[key] as? Boolean ?: false

    @JvmStatic
    fun getInt(key: String): Int = (values[key] as? Number)?.toInt() ?: 0
}

package com.renrino.phoner.library

/** Values the app's behaviour is tuned by, with the defaults of this build. */
object RemoteConfig {
    private val values = mutableMapOf<String, Any>(
        "subs_verify_wall" to true,
        "show_credit_subscription" to false,
        "show_package_subscription" to true,
        "show_number_subscription" to true,
        "freeNumberExpireDaysInactive" to 30,
        "freeNumberFlow" to true
    )

    @JvmStatic
    fun getBoolean(key: String): Boolean = values[key] as? Boolean ?: false

    @JvmStatic
    fun getInt(key: String): Int = (values[key] as? Number)?.toInt() ?: 0

    @JvmStatic
    fun getString(key: String): String = values[key] as? String ?: ""

    @JvmStatic
    fun getString(key: String, defaultValue: String): String = values[key] as? String ?: defaultValue

    /** The values are this build's own, so they are always ready; fetching answers at once. */
    @JvmStatic
    fun isRemoteConfigReady(): Boolean = true

    @JvmStatic
    fun fetchRemoteConfig(onDone: com.android.volley.Response.Listener<Boolean>) = onDone.onResponse(true)

    @JvmStatic
    fun applyFetchedConfig() {
    }
}

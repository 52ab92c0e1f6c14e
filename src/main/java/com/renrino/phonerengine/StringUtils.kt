package com.renrino.phonerengine

/** Reads the numbers and flags that the server sends as text. */
object StringUtils {
    @JvmStatic
    fun toLong(text: String?): Long = text?.trim()?.toLongOrNull() ?: 0L

    @JvmStatic
    fun toInt(text: String?): Int = text?.trim()?.toIntOrNull() ?: 0

    @JvmStatic
    fun isNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    @JvmStatic
    fun toBoolean(text: String?): Boolean = text == "true" || text == "1"
}

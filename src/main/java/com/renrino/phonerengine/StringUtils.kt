package com.renrino.phonerengine

/** Reads the numbers and flags that the server sends as text. */
object StringUtils {
    @JvmStatic
    fun toLong(text: String?): Long = text?.trim()?.toLongOrNull() ?: 0L

    @JvmStatic
    fun toInt(text: String?): Int = text?.trim()?.toIntOrNull() ?: 0

    /** The digits of a text as one number ("$2.99" -> 299, a time in millis as it is); 0 without digits. */
    @JvmStatic
    fun parseNumber(text: String?): Long = text?.filter { it.isDigit() }?.toLongOrNull() ?: 0L

    @JvmStatic
    fun isNotEmpty(text: String?): Boolean = !text.isNullOrEmpty()

    @JvmStatic
    fun toBoolean(text: String?): Boolean = text == "true" || text == "1"

    /** A number type that numbers are sold as ("local", "mobile", "tollfree", ...): a non-blank word. */
    @JvmStatic
    fun isValidNumberType(type: String?): Boolean = !type.isNullOrBlank()
}

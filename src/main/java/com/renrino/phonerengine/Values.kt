package com.renrino.phonerengine

/** Whether an address ("anonymous:...", "endpoint:...") is of this type. */
fun String.isOfType(type: AddressType): Boolean = startsWith(type.prefix)

fun Int?.orZero(): Int = this ?: 0

fun Boolean?.isTrue(): Boolean = this == true

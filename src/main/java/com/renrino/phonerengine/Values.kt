/*
 * Extensions that turn a missing (null) value into zero or false.
 */
package com.renrino.phonerengine

fun Int?.orZero(): Int = this ?: 0

/**
 * Null counts as false, just as false does.
 */
fun Boolean?.isTrue(): Boolean = this == true

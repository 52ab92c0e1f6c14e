package com.renrino.phonerengine

/** The free trial a subscription product starts with, by the server's value. */
enum class TrialType(val value: Int) {
    None(0),
    ThreeDayTrial(1),
    SevenDayTrial(2),
    MonthTrial(3);

    companion object {
        @JvmStatic
        fun fromValue(value: Int): TrialType = values().firstOrNull { it.value == value } ?: None
    }
}

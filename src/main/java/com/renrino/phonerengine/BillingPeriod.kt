package com.renrino.phonerengine

import android.content.Context
import com.renrino.phoner.R

/** The unit of a subscription's billing period, by the server's value. */
enum class BillingPeriod(val value: Int, private val plural: Int) {
    DAY(1, R.plurals.period_days),
    MONTH(2, R.plurals.period_months),
    YEAR(3, R.plurals.period_years);

    /** The unit's name for this many of it: "month", "months". */
    fun getLabel(context: Context, count: Int): String =
        context.resources.getQuantityString(plural, count, count).substringAfter(' ')

    companion object {
        @JvmStatic
        fun fromValue(value: Int): BillingPeriod? = values().firstOrNull { it.value == value }
    }
}

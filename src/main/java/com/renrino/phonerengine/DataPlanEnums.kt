package com.renrino.phonerengine

/** How a data plan is billed: once, or renewed each period. */
enum class DataPlanType(val value: Int) {
    ONE_TIME(0), SUBSCRIPTION(1);

    companion object {
        @JvmStatic
        fun fromValue(value: Int) = values().firstOrNull { it.value == value } ?: ONE_TIME
    }
}

/** A data plan's state on the eSIM. */
enum class PlanStatus(val value: Int) {
    PENDING(0), ACTIVE(1), FAILED(2), THRESHOLD_EXCEEDED(3), DEPLETED(4), EXPIRED(5);

    companion object {
        @JvmStatic
        fun fromValue(value: Int) = values().firstOrNull { it.value == value } ?: PENDING
    }
}

/** How a plan came onto the eSIM: with a new SIM, as a new plan, or as a top-up. */
enum class PlanType(val value: Int) {
    NEW_SIM_PLAN(0), NEW_PLAN(1), NEW_PLAN_ONE_TIME(2), NEW_SIM_PLAN_ONE_TIME(3), MANUAL_TOPUP_ONE_TIME(4);

    companion object {
        @JvmStatic
        fun fromValue(value: Int) = values().firstOrNull { it.value == value } ?: NEW_PLAN
    }
}

/** The state of a plan's latest renewal. */
enum class RenewalStatus(val value: Int) {
    NONE(0), RENEWED(1), FAILED(2);

    companion object {
        @JvmStatic
        fun fromValue(value: Int) = values().firstOrNull { it.value == value } ?: NONE
    }
}

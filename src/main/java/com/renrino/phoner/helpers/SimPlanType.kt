package com.renrino.phoner.helpers

/** Which of a SIM's plan lists a plan came from. */
enum class SimPlanType {
    ACTIVE, PENDING, INACTIVE
}

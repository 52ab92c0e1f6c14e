package com.renrino.phoner.listeners

import com.renrino.phoner.models.SimPlan

/** One of the account's eSIM plans was chosen. */
interface SimPlanListener {
    fun onPlanSelected(simPlan: SimPlan)
}

package com.renrino.phoner.helpers

import android.content.ContentResolver
import com.renrino.phoner.models.SimPlan
import com.renrino.phonerengine.responses.UserGetSimsResponse

/** The plans on the account's eSIMs, as last read from the server. */
object SimPlans {
    @JvmStatic
    var sims: UserGetSimsResponse? = null

    private fun plans(): List<SimPlan> = sims?.sims.orEmpty().flatMap { sim ->
        sim.activePlans.plans.map { SimPlan(it) } + sim.pendingPlans.plans.map { SimPlan(it) }
    }

    /** The product ids of the plans the account holds. */
    @JvmStatic
    fun subscriptionIds(resolver: ContentResolver): List<String> = plans().map { it.subscriptionId }

    @JvmStatic
    fun find(resolver: ContentResolver, subscriptionId: String): SimPlan? = plans().firstOrNull { it.subscriptionId == subscriptionId }
}

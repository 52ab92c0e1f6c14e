package com.renrino.phoner.listeners

import com.renrino.phonerengine.PhonerProduct

/** A data plan of a list was chosen, or the countries it covers were asked for. */
interface PlanSelectionListener {
    fun onPlanSelected(dataPlan: PhonerProduct)

    fun onSupportedCountries(supportedCountries: List<String>)
}

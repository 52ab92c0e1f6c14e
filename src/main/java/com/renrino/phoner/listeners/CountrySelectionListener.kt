package com.renrino.phoner.listeners

import com.renrino.phoner.responses.GetCountries2Response

/** A country was chosen from a list. */
interface CountrySelectionListener {
    fun onCountrySelected(country: GetCountries2Response.Countries.Country?)
}

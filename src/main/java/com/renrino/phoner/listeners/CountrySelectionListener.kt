package com.renrino.phoner.listeners

import com.renrino.phoner.responses.GetCountriesResponse

/** A country was chosen from a list. */
interface CountrySelectionListener {
    fun onCountrySelected(country: GetCountriesResponse.Countries.Country?)
}

/*
 * Orders countries relative to the user's own country. Each comparison goes to
 * CreateNumberPickCountry.compareCountries, together with the country code given at construction.
 */
package com.renrino.phoner.create_number_v2;

import com.renrino.phoner.responses.GetCountriesResponse;

import java.util.Comparator;

/** The order of the country list: see CreateNumberPickCountry.compareCountries. */
public class CountryComparator implements Comparator<GetCountriesResponse.Countries.Country> {
    /**
     * Fixed for the comparator's life, so one sort uses one reference country.
     */
    private final String myCountryCode;

    public CountryComparator(String myCountryCode) {
        this.myCountryCode = myCountryCode;
    }

    @Override
    public int compare(GetCountriesResponse.Countries.Country first, GetCountriesResponse.Countries.Country second) {
        return CreateNumberPickCountry.compareCountries(myCountryCode, first, second);
    }
}

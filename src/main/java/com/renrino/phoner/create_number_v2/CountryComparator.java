package com.renrino.phoner.create_number_v2;

import com.renrino.phoner.responses.GetCountries2Response;

import java.util.Comparator;

/** The order of the country list: see CreateNumberPickCountry.compareCountries. */
public class CountryComparator implements Comparator<GetCountries2Response.Countries.Country> {
    private final String myCountryCode;

    public CountryComparator(String myCountryCode) {
        this.myCountryCode = myCountryCode;
    }

    @Override
    public int compare(GetCountries2Response.Countries.Country first, GetCountries2Response.Countries.Country second) {
        return CreateNumberPickCountry.compareCountries(myCountryCode, first, second);
    }
}

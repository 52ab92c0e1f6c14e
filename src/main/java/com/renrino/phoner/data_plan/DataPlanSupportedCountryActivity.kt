/*
 * Lists the supported countries passed in as a string array extra and spaces the rows with a
 * SpacingItemDecoration sized from the huge_padding dimension. Without the extra, the activity
 * finishes at once.
 */
package com.renrino.phoner.data_plan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.renrino.phoner.BaseSettingsActivity
import com.renrino.phoner.R
import com.renrino.phoner.controls.SpacingItemDecoration
import com.renrino.phoner.utils.PhoneFormatter

class DataPlanSupportedCountryActivity : BaseSettingsActivity() {

    private val countries by lazy { intent.getStringArrayExtra(SUPPORTED_COUNTRIES) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copying the lazy property into a local lets the compiler smart-cast it to non-null after
        // the check, which a delegated property does not allow.
        val countries = countries
        if (countries == null) {
            finish()
            return
        }
        val adapter = CountriesAdapter(countries)
        binding.recyclerView.addItemDecoration(
            SpacingItemDecoration(
                binding.recyclerView.context,
                1,
                PhoneFormatter.getDimenPx(R.dimen.huge_padding)
            )
        )
        binding.recyclerView.adapter = adapter
    }

    fun isNavigationEnabled(): Boolean {
        return false
    }

    companion object {
        const val SUPPORTED_COUNTRIES = "supportedCountries"

        fun createIntent(packageContext: Context, countries: Array<String>): Intent {
            return Intent(packageContext, DataPlanSupportedCountryActivity::class.java).apply {
                putExtra(SUPPORTED_COUNTRIES, countries)
            }
        }
    }
}

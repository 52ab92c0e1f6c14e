/*
 * Shows one plain TextView row per country code. Each code is turned into a name by the
 * countryName extension when the row is bound, and the rows have no tap handling.
 */
package com.renrino.phoner.data_plan

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrino.phoner.utils.countryName

/** The names of the countries a plan covers, from their codes. */
class CountriesAdapter(private val countries: Array<String>) : RecyclerView.Adapter<CountriesAdapter.Holder>() {
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        /**
         * The name is worked out on every bind, not once up front.
         */
        holder.text.text = countries[position].countryName()
    }

    override fun getItemCount() = countries.size
}

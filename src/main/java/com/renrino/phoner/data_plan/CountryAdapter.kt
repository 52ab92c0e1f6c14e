/*
 * Builds the list of distinct regions from the plans once. It then shows either all of them or the
 * subset its Filter leaves. Each row shows a country name for a two-letter code and the raw region
 * otherwise, and a tap sends the raw region to the buy listener.
 */
package com.renrino.phoner.data_plan

import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrino.phoner.listeners.BuyClickListener
import com.renrino.phoner.utils.countryName
import com.renrino.phonerengine.PhonerProduct

/** The countries and regions that plans are sold for, one row each, filtered by a search text. */
class CountryAdapter(plans: List<PhonerProduct>, private val listener: BuyClickListener) :
    RecyclerView.Adapter<CountryAdapter.Holder>(), Filterable {
    /**
     * distinct keeps the first-seen order, so plans for "US", "EU", "US" give the rows "US", "EU".
     */
    private val regions = plans.map { it.productInfo().region }.distinct()
    /**
     * publishResults replaces this list rather than changing it, so regions always stays the full
     * set.
     */
    private var shown = regions

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /** A two-letter region is a country: its name is shown. */
    private fun label(region: String) = if (region.length == 2) region.countryName() else region

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply { setPadding(0, 24, 0, 24) })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val region = shown[position]
        holder.text.text = label(region)
        // The listener receives the region code, not the name shown in the row.
        holder.text.setOnClickListener { listener.onBuyClick(region) }
    }

    override fun getItemCount() = shown.size

    override fun getFilter() = object : Filter() {
        override fun performFiltering(constraint: CharSequence?) = FilterResults().apply {
            // Matches against the shown label, not the code, so a two-letter region is found by
            // its country name. A null constraint becomes an empty string, which every label
            // contains. count is set to the size of the match list.
            values = regions.filter { label(it).contains(constraint ?: "", ignoreCase = true) }.also { count = it.size }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            shown = results.values as List<String>
            // The whole list may change, so every row is rebound.
            notifyDataSetChanged()
        }
    }
}

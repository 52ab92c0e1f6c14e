package com.renrino.phoner.adapters

import android.content.Context
import android.widget.ArrayAdapter
import android.widget.Filter

/**
 * Countries as "France (+33)" for an autocomplete field. With matchAnywhere the typed text may
 * stand anywhere in an entry (so "+33" finds France), else an entry must start with it.
 */
class CountryAdapter(context: Context, layoutRes: Int, private val countries: ArrayList<String>,
                     private val matchAnywhere: Boolean) : ArrayAdapter<String>(context, layoutRes, ArrayList(countries)) {

    private val filter = object : Filter() {
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val typed = constraint?.toString()?.lowercase() ?: ""
            val matches = countries.filter {
                val entry = it.lowercase()
                if (matchAnywhere) entry.contains(typed) else entry.startsWith(typed)
            }
            return FilterResults().apply { values = matches; count = matches.size }
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            clear()
            addAll(results.values as List<String>)
            notifyDataSetChanged()
        }
    }

    override fun getFilter(): Filter = filter
}

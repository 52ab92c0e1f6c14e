/*
 * Shows each country name in a verification row and passes it to the listener's onBuyClick when
 * the row is tapped.
 */
package com.renrino.phoner.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrino.phoner.databinding.VerificationRowBinding
import com.renrino.phoner.listeners.BuyClickListener

/** Country names, one row each; a tap hands the name to the listener. */
class CountryListAdapter(private val countries: Array<String>, private val listener: BuyClickListener) :
    RecyclerView.Adapter<CountryListAdapter.Row>() {

    /**
     * Keeps the view binding so binds reach rowTitle without lookups.
     */
    class Row(val binding: VerificationRowBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Row(VerificationRowBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(row: Row, position: Int) {
        row.binding.rowTitle.text = countries[position]
        /**
         * The click handler captures this bind's position; since the array never changes, it still
         * names the same country when tapped.
         */
        row.binding.root.setOnClickListener { listener.onBuyClick(countries[position]) }
    }

    override fun getItemCount() = countries.size
}

/*
 * Shows labels and icons paired by index in a RecyclerView, one option_row TextView per label, and
 * a tap passes that row's label to the listener's onBuyClick. The row count follows labels while
 * binding reads icons at the same position, so icons must be at least as long as labels.
 */
package com.renrino.phoner.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrino.phoner.R
import com.renrino.phoner.listeners.BuyClickListener

/** A list of options, each a label with an icon; choosing one hands its label to the listener. */
class OptionsAdapter<T : BuyClickListener>(
    private val labels: Array<String>, private val icons: IntArray, private val listener: T
) : RecyclerView.Adapter<OptionsAdapter.Option>() {
    class Option(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Option(LayoutInflater.from(parent.context).inflate(R.layout.option_row, parent, false) as TextView)

    override fun onBindViewHolder(holder: Option, position: Int) {
        holder.text.text = labels[position]
        /**
         * The icon goes on the start edge, which is the left in left-to-right layouts, and the
         * zeros leave the other three sides without a drawable.
         */
        holder.text.setCompoundDrawablesRelativeWithIntrinsicBounds(icons[position], 0, 0, 0)
        holder.text.setOnClickListener { listener.onBuyClick(labels[position]) }
    }

    override fun getItemCount() = labels.size
}

package com.renrino.phoner.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.renrino.phoner.listeners.BuyClickListener
import com.renrino.phoner.models.CreditPack
import com.renrino.phoner.models.SettingsRow

/** The credit packs with their headers; tapping a pack asks the context (a BuyClickListener) to buy it. */
class PackAdapter(private val context: Context, private val rows: ArrayList<SettingsRow>) : BaseAdapter() {
    private val layouts = rows.map { it.layoutId }.distinct()

    override fun getCount() = rows.size
    override fun getItem(position: Int) = rows[position]
    override fun getItemId(position: Int) = position.toLong()
    override fun getViewTypeCount() = layouts.size.coerceAtLeast(1)
    override fun getItemViewType(position: Int) = layouts.indexOf(rows[position].layoutId)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = rows[position]
        val view = convertView ?: LayoutInflater.from(context).inflate(row.layoutId, parent, false)
        row.bind(view)
        if (row is CreditPack) view.setOnClickListener { (context as BuyClickListener).onBuyClick(row.productId) }
        return view
    }
}

package com.renrino.phoner.adapters

import android.content.Context
import android.view.View
import com.renrino.phoner.listeners.BuyClickListener
import com.renrino.phoner.models.CreditPack
import com.renrino.phoner.models.SettingsRow

/** The credit packs with their headers; tapping a pack asks the context (a BuyClickListener) to buy it. */
class PackAdapter(context: Context, rows: ArrayList<SettingsRow>) : SettingsRowListAdapter(context, rows) {
    override fun onRowShown(row: SettingsRow, view: View) {
        if (row is CreditPack) view.setOnClickListener { (context as BuyClickListener).onBuyClick(row.productId) }
    }
}

package com.renrino.phoner.models

import android.view.View
import android.widget.TextView
import com.renrino.phoner.R

/** A pack of credits on sale: its store product, how many credits it gives and its store price. */
class CreditPack(
    @JvmField val productId: String,
    @JvmField val credits: Int,
    @JvmField var price: String,
    @JvmField var description: String
) : SettingsRow() {
    /** The price in millionths of its currency unit. */
    @JvmField
    var priceAmount: Long = 0

    override val layoutId = R.layout.settings_row_button

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<TextView>(R.id.row_title).text = view.context.getString(R.string.credits_count, credits)
        setText(view.findViewById(R.id.row_subtitle), description)
        setText(view.findViewById(R.id.row_accessory), price)
    }
}

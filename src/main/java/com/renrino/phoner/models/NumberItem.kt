package com.renrino.phoner.models

import android.view.View
import android.widget.TextView
import com.renrino.phoner.R
import com.renrino.phonerengine.PhonerObject

/** A number pack: how long a number is kept (with what minutes and texts) for how many credits. */
class NumberItem(val pack: PhonerObject) : SettingsRow() {
    val productId: String = pack.getString("productId", "")
    val creditCost = pack.getInt("creditCost", 0)

    override val layoutId = R.layout.number_pack_row

    override fun bind(view: View) {
        super.bind(view)
        view.findViewById<TextView>(R.id.pack_title).text = pack.getString("title", productId)
        view.findViewById<TextView>(R.id.pack_price).text = view.context.getString(R.string.credits_count, creditCost)
    }
}

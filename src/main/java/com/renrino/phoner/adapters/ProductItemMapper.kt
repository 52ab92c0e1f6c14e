/*
 * Wraps each product node from the store in a ProductRow, a settings row drawn with the button
 * layout, so the settings list adapters can show products. toItems keeps the input order and makes
 * one row per product.
 */
package com.renrino.phoner.adapters

import android.view.View
import android.widget.TextView
import com.renrino.phoner.R
import com.renrino.phoner.models.SettingsRow
import com.renrino.phoner.models.setText
import com.renrino.phonerengine.PhonerObject

/** The store's products as list rows. */
object ProductItemMapper {
    /** A product that credits buy: its title and its cost in credits. */
    class ProductRow(val product: PhonerObject) : SettingsRow() {
        /**
         * A node without productId or creditCost gets these defaults, and a cost of 0 counts as
         * affordable in ProductAdapter. The title shown falls back to productId.
         */
        val productId: String = product.getString("productId", "")
        val creditCost = product.getInt("creditCost", 0)

        override val layoutId = R.layout.settings_row_button

        override fun bind(view: View) {
            super.bind(view)
            view.findViewById<TextView>(R.id.row_title).text = product.getString("title", productId)
            setText(view.findViewById(R.id.row_subtitle), null)
            setText(view.findViewById(R.id.row_accessory), view.context.getString(R.string.credits_count, creditCost))
        }
    }

    @JvmStatic
    fun toItems(products: ArrayList<PhonerObject>): ArrayList<SettingsRow> = ArrayList(products.map { ProductRow(it) })
}

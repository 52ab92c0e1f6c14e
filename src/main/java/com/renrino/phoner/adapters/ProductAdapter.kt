/*
 * Shows the products as settings rows in a ListView and dims those the cached credit balance
 * cannot cover. A tap runs confirm, and the dialog's positive action runs exchange. Once the store
 * reports the purchase, the balance is read again and the rows are redrawn, so the dimming follows
 * the new balance.
 */
package com.renrino.phoner.adapters

import android.content.Context
import android.view.View
import com.renrino.phoner.R
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.models.SettingsRow
import com.renrino.phoner.utils.DialogUtils
import com.renrino.phonerengine.api.PhonerClient

/**
 * The products that credits buy; tapping one asks to confirm, then exchanges the credits for it
 * on the server. Products that cost more than the balance are shown dimmed.
 */
class ProductAdapter(context: Context, tag: Any?, rows: ArrayList<SettingsRow>) : SettingsRowListAdapter(context, rows) {
    /**
     * This is read once at construction and changes only through reload, so the dimming follows
     * the balance as of the last read.
     */
    private var balance = AccountManager.getInstance().creditBalance

    /** Reads the balance again. */
    fun reload() {
        balance = AccountManager.getInstance().creditBalance
    }

    override fun onRowShown(row: SettingsRow, view: View) {
        if (row is ProductItemMapper.ProductRow) {
            // With a balance of 10, a product costing 10 is fully opaque and one costing 12 is
            // drawn at half alpha. The row stays tappable in both cases.
            view.alpha = if (row.creditCost <= balance) 1f else 0.5f
            view.setOnClickListener { confirm(row) }
        }
    }

    private fun confirm(row: ProductItemMapper.ProductRow) {
        val title = row.product.getString("title", row.productId)
        DialogUtils.showDialog(context, title, null, context.getString(R.string.exchange_credits_confirm, row.creditCost, title),
            null, null, { exchange(row) }, context.getString(R.string.cancel), context.getString(R.string.ok))
    }

    private fun exchange(row: ProductItemMapper.ProductRow) {
        PhonerClient.store().buyProduct(context, row.productId, {
            reload()
            notifyDataSetChanged()
            DialogUtils.showMessage(context, context.getString(R.string.exchange_credits_done, AccountManager.getInstance().creditBalance), null)
        }, { ErrorHandler.showError(context, it) })
    }
}

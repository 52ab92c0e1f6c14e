package com.renrino.phoner.store

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import com.renrino.phoner.R
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.adapters.SettingsRowListAdapter
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.models.NumberItem
import com.renrino.phoner.models.SettingsRow
import com.renrino.phoner.responses.GetCountriesResponse.Countries.Country.NumberList.NumberCapability
import com.renrino.phoner.utils.PhoneFormatter
import com.renrino.phonerengine.api.PhonerClient

/**
 * The packs a number can be bought or renewed with (packId "n:+1..." for a new number, the number
 * for a renewal). Tapping one buys it with credits (under the service address and compliance bundle
 * the screen was given); the screen then ends with result 21012, the number and whether it was a
 * free one (which the purchase upgrades). Packs
 * that cost more than the balance are shown dimmed; too few credits lead to the low-credit prompt.
 */
class NumberListAdapter(context: Context, private val packId: String, rows: ArrayList<SettingsRow>,
                        private val numberType: String?, private val countryCode: String?,
                        numberFeatures: NumberCapability?, isRenewal: Boolean) : SettingsRowListAdapter(context, rows) {
    private var balance = AccountManager.getInstance().creditBalance

    /** Reads the balance again. */
    fun reload() {
        balance = AccountManager.getInstance().creditBalance
    }

    override fun onRowShown(row: SettingsRow, view: View) {
        if (row is NumberItem) {
            view.alpha = if (row.creditCost <= balance) 1f else 0.5f
            view.setOnClickListener { buy(row) }
            view.findViewById<View>(R.id.pack_buy_button).setOnClickListener { buy(row) }
        }
    }

    private fun buy(row: NumberItem) {
        val activity = context as Activity
        PhonerClient.store().buyNumberPack(context, packId, row.productId, numberType, countryCode,
            activity.intent.getStringExtra("addressId"), activity.intent.getStringExtra("bundleId"), {
            activity.setResult(21012, Intent().putExtra("numberPurchasedSuccess", packId.removePrefix("n:"))
                .putExtra("isFreeNumber", PhoneFormatter.findNumber(packId)?.getBoolean("isFree", false) == true))
            activity.finish()
        }, { ErrorHandler.handleFailure(activity, packId, null, false, null, it) { } })
    }
}

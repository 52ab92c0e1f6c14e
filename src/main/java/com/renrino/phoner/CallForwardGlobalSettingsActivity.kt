/*
 * Shows a settings screen that switches global call forwarding off or on and lets the user change
 * the forwarding number. buildSettingsItems reads the forwarding flag and endpoint from
 * AccountManager, builds the Off and On switch rows plus, when an endpoint exists, a change-number
 * row, and installs a new adapter. Turning forwarding on with no endpoint, or tapping change
 * number, starts NumberVerificationActivity with request code 2000; onActivityResult passes the
 * returned number to ErrorHandler and rebuilds the list. Other toggles call ErrorHandler and only
 * refresh the checked states of the rows already shown.
 */
package com.renrino.phoner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import logging.core.Logger
import com.renrino.phoner.adapters.SettingsAdapter
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.utils.ColorUtils
import com.renrino.phoner.utils.PhoneFormatter
import com.renrino.phoner.utils.TextHelper
import com.renrino.phoner.models.PackTracker
import com.renrino.phoner.models.SectionHeaderItem
import com.renrino.phoner.models.SettingsRow
import com.renrino.phoner.models.SettingsRowButton
import com.renrino.phoner.models.SettingsRowSwitch
import com.renrino.phoner.number_verification.NumberVerificationActivity
import com.renrino.phonerengine.AddressType

class CallForwardGlobalSettingsActivity : BaseSettingsActivity() {

    /**
     * offItem and onItem are assigned only in buildSettingsItems, and refreshItemStates reads
     * them, so the list must be built first; onCreate does this before any row can be tapped.
     */
    private lateinit var offItem: SettingsRowSwitch
    private lateinit var onItem: SettingsRowSwitch
    /**
     * Assigned only when an endpoint exists, so it stays uninitialized on a screen without the
     * update section.
     */
    private lateinit var updateItem: SettingsRowButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        buildSettingsItems()

        Analytics.logEvent(analytics, "GlobalCallForwardingShown")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        applyBackTransition()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // 2000 is the request code used by launchNumberVerification; every other code goes to the
        // base class.
        if (requestCode == 2000) {
            // A cancelled result, missing data or an empty number leaves the forwarding settings
            // unchanged.
            if (resultCode != RESULT_OK || data == null) return
            val number = data.getStringExtra("number")
            if (number.isNullOrEmpty()) return

            // The returned number is stored with the ENDPOINT prefix; buildSettingsItems reads it
            // back through TextHelper.endpointOf with the same AddressType.
            val endpoint = "${AddressType.ENDPOINT.prefix}$number"
            Logger.debug(endpoint)

            // Update the underlying forwarding settings
            val errorHandler = ErrorHandler.getInstance()
            // Enabling here together with the number completes a first On tap that had no endpoint
            // and was deferred to verification.
            errorHandler.setEnabled(true)
            errorHandler.setNumber(endpoint)

            // Regenerate all items
            buildSettingsItems()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun buildSettingsItems() {
        val accountManager = AccountManager.getInstance()
        val headerType = SectionHeaderItem.HeaderType.SETTINGS_TITLE

        val forwardingEnabled = accountManager.isForwardingEnabled()
        val forwardEndpoint = accountManager.getForwardEndpoint()

        // With no endpoint, the On row's text gets a tap-to-setup phrase appended after a space,
        // colored with the accent header color.
        val onItemAccessoryText = if (forwardEndpoint.isNotEmpty()) {
            getString(R.string.forwards_all_calls)
        } else {
            val hyper = getString(R.string.tap_to_setup)
            val text = getString(R.string.forwards_all_calls) + " $hyper"
            val spannable = SpannableString(text)
            val color = ColorUtils.getAccentHeaderColor(this)
            // The span runs from the appended phrase to the end, e.g. a 17-character base text
            // puts it at index 18 after the space.
            spannable.setSpan(ForegroundColorSpan(color), text.indexOf(hyper), text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable
        }

        val callForwardingSectionItems = arrayListOf<SettingsRow>()

        // Description

        callForwardingSectionItems.add(SectionHeaderItem(
                R.string.all_call_forwarded_description,
                headerType
        ).apply { setShowDivider(false) })

        // Off item

        val offItemTitle = getString(R.string.off_caps)
        val offItemAccessoryText = getString(R.string.forwarding_not_active)
        // The two switches get opposite states, so exactly one of Off and On is checked.
        offItem = SettingsRowSwitch(offItemTitle, offItemAccessoryText, !forwardingEnabled, View.OnClickListener {
            onOffItemClicked(it)
        })
        callForwardingSectionItems.add(offItem)

        // On item

        val onItemTitle = getString(R.string.on_caps)
        onItem = SettingsRowSwitch(onItemTitle, onItemAccessoryText, forwardingEnabled, View.OnClickListener {
            onOnItemClicked(it)
        })
        callForwardingSectionItems.add(onItem)

        val updateSectionItems = arrayListOf<SettingsRow>()

        // Update item

        if (forwardEndpoint.isNotEmpty()) {
            // The stored endpoint carries the ENDPOINT prefix; endpointOf strips it before the
            // number is formatted for display.
            val formattedNumber = PhoneFormatter.formatNumber(TextHelper.endpointOf(
                    forwardEndpoint,
                    AddressType.ENDPOINT
            ))

            updateSectionItems.add(SectionHeaderItem(R.string.update, headerType))

            val updateItemTitle = getString(R.string.change_number)
            val updateItemAccessoryText = getString(R.string.change_number_number, formattedNumber)
            updateItem = SettingsRowButton(updateItemTitle, updateItemAccessoryText, onClickListener = View.OnClickListener {
                onChangeNumberClicked(it)
            })
            updateSectionItems.add(updateItem)
        }

        val sectionItems = arrayListOf<SettingsRow>()
        // addAll copies row references, so the grouping applied below to each section list also
        // affects the rows in the combined list given to the adapter.
        sectionItems.addAll(callForwardingSectionItems)
        sectionItems.addAll(updateSectionItems)

        PackTracker.applyGrouping(callForwardingSectionItems)
        PackTracker.applyGrouping(updateSectionItems)

        // Each rebuild replaces the adapter, so rows from the previous build are no longer
        // displayed.
        binding.recyclerView.adapter = SettingsAdapter(sectionItems)
    }

    private fun onOffItemClicked(v: View) = setForwardingEnabled(false)

    private fun onOnItemClicked(v: View) = setForwardingEnabled(true)

    private fun onChangeNumberClicked(v: View) = launchNumberVerification()

    private fun setForwardingEnabled(enable: Boolean) {
        // Ignore re-selections
        val accountManager = AccountManager.getInstance()
        val enabled = accountManager.isForwardingEnabled()
        val endpoint = accountManager.getForwardEndpoint()
        // Tapping the option that is already active returns without writing anything.
        if (enabled == enable) return

        // Turning on with no endpoint changes nothing yet; forwarding is enabled only after
        // verification returns a number.
        if (enable && endpoint.isEmpty()) {
            launchNumberVerification()
        } else {
            ErrorHandler.getInstance().setEnabled(enable)
            refreshItemStates()
        }
    }

    private fun launchNumberVerification() {
        val intent = NumberVerificationActivity
                .createCallForwardNumberIntent(this)
        // The request code must match the one checked in onActivityResult.
        startActivityForResult(intent, 2000)
        applyForwardTransition()
    }

    private fun refreshItemStates() {
        val accountManager = AccountManager.getInstance()
        // Re-reads the flag from AccountManager instead of using the requested value, then redraws
        // every row through notifyDataSetChanged.
        val enabled = accountManager.isForwardingEnabled()
        offItem.setChecked(!enabled)
        onItem.setChecked(enabled)
        binding.recyclerView.adapter?.notifyDataSetChanged()
    }

    companion object {
        /**
         * Callers start this screen with the returned explicit intent.
         */
        fun createIntent(packageContext: Context) = Intent(packageContext, CallForwardGlobalSettingsActivity::class.java)
    }
}

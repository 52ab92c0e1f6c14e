/*
 * Concrete home screen that connects each button to the matching callback on the host listener. It
 * fills in the credit balance and, for logged-in users, the minimum and maximum digit counts for
 * the default phone region. The base class calls both overrides from onCreateView, and it calls
 * bindViewState again whenever a subscribed data key changes.
 */
package com.renrino.phoner

import android.view.View
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.utils.PhoneFormatter

class HomeFragment : HomeFragmentBase() {
    override fun setupClickListeners() {
        if (peekBinding() == null) return

        // Every handler forwards to getListener(), which asserts that the fragment is still
        // attached.
        getBinding().primaryButton.setOnClickListener { onPrimaryClick(it) }
        getBinding().getPremiumNumberButton.setOnClickListener { onGetPremiumNumberClick(it) }
        getBinding().refreshButton.setOnClickListener { onRefreshClick(it) }
        getBinding().settingsButton.setOnClickListener { onSettingsClick(it) }
        getBinding().notificationsButton.setOnClickListener { onNotificationsClick(it) }
        getBinding().cancelButton.setOnClickListener { onCancelClick(it) }
    }

    override fun bindViewState() {
        // bindViewState also runs from onDataChanged, which can fire after onDestroyView has
        // cleared the binding. Returning here avoids the non-null assertion in getBinding().
        if (peekBinding() == null) return

        getBinding().creditsText.setText(AccountManager.getInstance().getCreditBalance().toString())

        // Re-read on every bind so logging in or out shows or hides the stats block.
        this.isStatsEnabled = AccountManager.getInstance().isLoggedIn()

        if (isStatsEnabled) {
            // Both digit counts are looked up for the same region, so the pair always describes
            // one country.
            val country = PhoneFormatter.getDefaultRegion()
            getBinding().minDigitsText.setText(PhoneFormatter.getMinDigits(country).toString())
            getBinding().maxDigitsText.setText(PhoneFormatter.getMaxDigits(country).toString())
            getBinding().statsLayout.visibility = View.VISIBLE
        } else {
            getBinding().statsLayout.visibility = View.GONE
        }
    }

    private fun onPrimaryClick(view: View) {
        getListener().onPrimaryPressed()
    }

    private fun onGetPremiumNumberClick(view: View) {
        getListener().onClickGetPremiumNumber()
    }

    private fun onRefreshClick(view: View) {
        getListener().onRefreshPressed()
    }

    private fun onSettingsClick(view: View) {
        getListener().onSettingsPressed()
    }

    private fun onNotificationsClick(view: View) {
        getListener().onNotificationsPressed()
    }

    private fun onCancelClick(view: View) {
        getListener().onCancelPressed()
    }
}

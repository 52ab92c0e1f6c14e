/*
 * Builds and refreshes a settings screen as a list of rows split into an account section, a help
 * section and an optional call-forwarding section, and starts the purchase-restore and logout
 * flows. onCreate reads the login state, builds the list once with populateSettingsList and asks
 * for the email. onResume then updates the rows already held in fields (ID verification check,
 * forwarding text, permission alert, email) and redraws the adapter. Most row taps open another
 * activity and finish this one. Restoring purchases connects a BillingClient whose listener checks
 * subscriptions first, then in-app purchases, and either finishes with a result code or shows an
 * error dialog.
 */
package com.renrino.phoner

import com.renrino.phoner.a2p10dlc.ATenIntroActivity
import com.renrino.phoner.create_number_v2.VerificationStatusCountryListActivity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.View
import androidx.core.content.res.ResourcesCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.renrino.phoner.adapters.SettingsAdapter
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.utils.DialogUtils
import com.renrino.phoner.utils.PhoneFormatter
import com.renrino.phoner.utils.TextHelper
import com.renrino.phoner.library.BillingAvailability
import com.renrino.phoner.models.PackTracker
import com.renrino.phoner.models.SectionHeaderItem
import com.renrino.phoner.models.SettingsRow
import com.renrino.phoner.models.SettingsRowButton
import com.renrino.phonerengine.AddressType
import com.renrino.phonerengine.api.PhonerClient
import com.renrino.phonerengine.PhonerError
import com.renrino.phonerengine.PhonerObject
import com.renrino.phonerengine.PhonerSdk

class GeneralSettingsActivity : BaseSettingsActivity() {
    /**
     * Rows are kept in fields so the update methods can change them in place. They are lateinit
     * and are set only by populateSettingsList, which onCreate runs before onResume reads them.
     */
    private lateinit var usernameItem: SettingsRowButton
    private lateinit var emailItem: SettingsRowButton
    private lateinit var idVerificationItem: SettingsRowButton
    private lateinit var forwardingItem: SettingsRowButton
    private lateinit var permissionsItem: SettingsRowButton
    /**
     * Null whenever A2P registration is not required; no row is then added to the help section.
     */
    private var atenRegistrationItem: SettingsRowButton? = null
    /**
     * Login state as last seen; onLoginStateChanged compares the current state against it to
     * decide on a rebuild.
     */
    private var loggedIn: Boolean = false

    /**
     * Recreates every row object and replaces the adapter, so earlier in-place edits such as the
     * email title or forwarding text are lost until the update methods run again. Example: logged
     * out, billing unavailable, no A2P need, ID verification hidden and forwarding off gives 3
     * account rows plus header, restore, PIN and permissions, 7 rows in all. Logged in with every
     * option on gives 3 + 8 + 2 = 13.
     */
    private fun populateSettingsList() {
        // A logged-in user sees the username as the title with no click handler; otherwise the row
        // offers account setup.
        usernameItem = when {
            loggedIn -> SettingsRowButton(
                title = PhonerSdk.getUsername(),
                subtitle = getString(R.string.username)
            )
            else -> SettingsRowButton(
                title = getString(R.string.account),
                subtitle = getString(R.string.set_up_now),
                arrowText = "",
                onClickListener = View.OnClickListener(::openAccountSetup)
            )
        }
        emailItem = SettingsRowButton(
            title = getString(R.string.email_label),
            subtitle = getString(R.string.verify_email_recovery_purpose),
            arrowText = "",
            onClickListener = View.OnClickListener(::openEmailInput)
        )

        val entries = mutableListOf<SettingsRow>(
            SectionHeaderItem(R.string.about, SectionHeaderItem.HeaderType.SETTINGS_TITLE),
            usernameItem,
            emailItem
        )
        // Built even when the flag hides it, because updateIdVerificationItem later sets its check
        // through the lateinit field.
        idVerificationItem = SettingsRowButton(
            title = getString(R.string.manage_id_verification),
            onClickListener = View.OnClickListener(::openIdVerification),
            checked = AccountManager.getInstance().verifiedCount() > 0
        )
        // Cleared first, so a rebuild where this check fails adds no row left from an earlier call.
        atenRegistrationItem = null
        if (AccountManager.getInstance().requiresA2pRegistration()) {
            // Trailing spaces leave room for the alert icon placed on the last character.
            val spannableString = SpannableStringBuilder(getString(R.string.manage_a2p_registration) + "   ")
            spannableString.setSpan(
                ImageSpan(this, R.drawable.ic_alert_circle_20px, ImageSpan.ALIGN_BOTTOM),
                spannableString.length - 1, spannableString.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            atenRegistrationItem = SettingsRowButton(
                title = spannableString,
                onClickListener = View.OnClickListener(::openAtenIntro)
            )
        }
        permissionsItem = SettingsRowButton(
            title = getString(R.string.permissions),
            onClickListener = View.OnClickListener(::openPermissions)
        )
        val group = mutableListOf<SettingsRow>(
            SectionHeaderItem(R.string.help, SectionHeaderItem.HeaderType.SETTINGS_TITLE)
        )
        if (!FeatureFlags.hideIdVerification) {
            group.add(idVerificationItem)
        }

        // When present, sits after ID verification and before the subscriptions row.
        atenRegistrationItem?.let(group::add)
        if (BillingAvailability.isAvailable()) {
            group.add(
                SettingsRowButton(
                    title = getString(R.string.manage_subscriptions),
                    onClickListener = View.OnClickListener(::openSubscriptions)
                )
            )
        }
        group.add(
            SettingsRowButton(
                title = getString(R.string.restore_purchases),
                onClickListener = View.OnClickListener(::restorePurchasesClick)
            )
        )
        if (loggedIn) {
            group.add(
                SettingsRowButton(
                    title = getString(R.string.change_password),
                    onClickListener = View.OnClickListener(::openChangePassword)
                )
            )
        }
        group.add(
            SettingsRowButton(
                title = getString(R.string.generate_pin),
                onClickListener = View.OnClickListener(::openGeneratePin)
            )
        )
        group.add(permissionsItem)
        
        forwardingItem = SettingsRowButton(
            title = getString(R.string.setup_call_forwarding),
            subtitle = getString(R.string.tap_to_setup),
            arrowText = getString(R.string.off_caps),
            onClickListener = View.OnClickListener(::openCallForwarding)
        )
        val forwardingGroup = listOf<SettingsRow>(
            SectionHeaderItem(R.string.call_forwarding, SectionHeaderItem.HeaderType.SETTINGS_TITLE),
            forwardingItem
        )
        // The flat list handed to the adapter keeps the sections in account, help, forwarding
        // order.
        val items = mutableListOf<SettingsRow>()
        items.addAll(entries)
        items.addAll(group)
        if (FeatureFlags.callForwardingEnabled) {
            items.addAll(forwardingGroup)
        }

        // Grouping is applied to each section list separately, not to the flat list, and to the
        // forwarding section only when it is shown.
        PackTracker.applyGrouping(entries)
        PackTracker.applyGrouping(group)
        if (FeatureFlags.callForwardingEnabled) {
            PackTracker.applyGrouping(forwardingGroup)
        }

        binding.recyclerView.adapter = SettingsAdapter(items)
    }

    /**
     * Same destination as openAccountSetup. Each navigation handler finishes this screen after
     * starting the next one, so it leaves the back stack.
     */
    private fun openChangePassword(view: View) {
        startActivity(Intent(this, SetUserNamePasswordActivity::class.java))
        finishWithAnimation()
    }

    private fun openGeneratePin(view: View) {
        startActivity(Intent(this, PinRequestActivity::class.java))
        finishWithAnimation()
    }

    private fun openSubscriptions(view: View) {
        val intent = Intent(Intent.ACTION_VIEW)
        // Opens the store's subscription management page, and setPackage pins the intent to the
        // store app.
        intent.data = Uri.parse("https://play.google.com/store/account/subscriptions")
        intent.setPackage("com.android.vending")
        startActivity(intent)
        finishWithAnimation()
    }

    /**
     * Adapts the click signature to restorePurchases; the view is unused.
     */
    private fun restorePurchasesClick(view: View) {
        restorePurchases()
    }

    private fun openCallForwarding(view: View) {
        startActivity(CallForwardGlobalSettingsActivity.createIntent(this))
        finishWithAnimation()
    }

    private fun openAccountSetup(v: View) {
        startActivity(Intent(this, SetUserNamePasswordActivity::class.java))
        finishWithAnimation()
    }

    private fun openEmailInput(v: View) {
        startActivity(SimpleInputActivity.createRecoverAccountEmailIntent(this))
        finishWithAnimation()
    }

    private fun openIdVerification(v: View) {
        startActivity(Intent(this, VerificationStatusCountryListActivity::class.java))
        finishWithAnimation()
    }

    private fun openAtenIntro(v: View) {
        // The intro screen is told the account is free when it has no paid plan.
        val isFree = !AccountManager.getInstance().hasPaidPlan()
        startActivity(ATenIntroActivity.createIntent(this, isFree))
        finishWithAnimation()
    }
    private fun openPermissions(v: View) {
        startActivity(GrantPermissionsActivity.createIntent(this))
        finishWithAnimation()
    }

    /**
     * The email becomes the title, with the label moved underneath it.
     */
    private fun showEmail(email: String) {
        emailItem.setTitle(email)
        emailItem.setSubtitle(getString(R.string.email_label))
        // Redraws the whole list, since the row object was edited in place.
        binding.recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Only edits the row; the redraw comes afterwards from the notifyDataSetChanged call in
     * onResume. Returns early when forwarding is off, since the row is then not in the list.
     */
    private fun updateForwardingItem() {
        if (!FeatureFlags.callForwardingEnabled) {
            return
        }
        if (AccountManager.getInstance().isForwardingEnabled()) {
            // The stored forward endpoint is reduced to its ENDPOINT part through TextHelper, then
            // formatted for the subtitle.
            val number = TextHelper.endpointOf(AccountManager.getInstance().getForwardEndpoint(), AddressType.ENDPOINT)
            val endpoint = PhoneFormatter.formatNumber(number)
            forwardingItem.setSubtitle(getString(R.string.calls_forwarded_to_number, endpoint))
            forwardingItem.setArrowText(getString(R.string.on_caps))
        } else {
            forwardingItem.setSubtitle(getString(R.string.tap_to_setup))
            forwardingItem.setArrowText(getString(R.string.off_caps))
        }
    }

    /**
     * Uses the cached email when present; otherwise asks for a user refresh and leaves the rest to
     * the callbacks. On first launch this runs from both onCreate and onResume.
     */
    private fun refreshEmail() {
        val alreadyHasEmail = AccountManager.getInstance().email().isNotEmpty()
        if (alreadyHasEmail) {
            showEmail(AccountManager.getInstance().email())
        } else {
            PhonerClient.users().refreshUser(this, ::onEmailRequestSucceeded, ::onEmailRequestFailed)
        }
    }

    private fun onEmailRequestSucceeded(phonerObject: PhonerObject) {
        // Reads the email from AccountManager again instead of from the returned object; an empty
        // result leaves the verify prompt in place.
        val newEmail = AccountManager.getInstance().email()
        if (newEmail.isNotEmpty()) {
            showEmail(newEmail)
        }
    }

    private fun onEmailRequestFailed(error: PhonerError) {
        ErrorHandler.showError(this, error)
    }

    private fun updateIdVerificationItem() {
        // The check is on once at least one verification exists.
        val active = AccountManager.getInstance().verifiedCount() > 0
        idVerificationItem.setChecked(active)
    }

    private fun updatePermissionsItem() {
        // Same alert-icon pattern as the A2P row: the image span covers only the last of the three
        // appended spaces.
        if (!GrantPermissionsActivity.hasAllPermissions(this)) {
            val spannableString = SpannableStringBuilder(getString(R.string.permissions) + "   ")
            spannableString.setSpan(
                ImageSpan(this, R.drawable.ic_alert_circle_20px, ImageSpan.ALIGN_BOTTOM),
                spannableString.length - 1, spannableString.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            permissionsItem.setTitle(spannableString)
        } else {
            permissionsItem.setTitle(getString(R.string.permissions))
        }
    }

    private fun onLoginStateChanged() {
        val isLoggedIn = PhonerSdk.getUsername().isNotEmpty()
        // Only a change from logged out to logged in triggers a rebuild; a change the other way
        // leaves both the flag and the list unchanged.
        if (!loggedIn && isLoggedIn) {
            loggedIn = isLoggedIn
            populateSettingsList()
        }
    }

    private fun logoutAndExit() {
        Analytics.logEvent(analytics, "LogoutConfirmTap")
        // Result code returned to the caller, separate from the 101 set after a successful
        // restore.
        setResult(100)
        finish()
    }

    private fun restorePurchases() {
        // A new client is built for each tap, and its purchase listener does nothing. Every path
        // through the restore listener ends in onRestored or onNoPurchases, and both of these end
        // the connection and hide the progress.
        val billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(
            { billingResult, list -> ignorePurchaseUpdate(billingResult, list) }
        ).build()

        Analytics.logEvent(analytics, "RestorePurchasesTap")
        // Progress stays visible until one of the two callbacks hides it.
        showProgress(true)

        val restoreListener = PurchaseRestoreListener(
            onNoPurchases = {
                billingClient.endConnection()
                hideProgress()
                DialogUtils.showRestoreError(
                    this,
                    getString(R.string.error_restore_purchase_message),
                    getString(R.string.error_no_purchases_found),
                    null,
                    null,
                    getString(R.string.dismiss),
                    ResourcesCompat.getColor(resources, R.color.red_delete, theme)
                )
            },
            billingClient = billingClient,
            onRestored = {
                billingClient.endConnection()
                hideProgress()
                setResult(101)
                finish()
            }
        )
        // Connecting is asynchronous; the listener drives the rest of the flow.
        billingClient.startConnection(restoreListener)
    }

    // No purchases are made from this screen, so purchase updates are ignored.
    private fun ignorePurchaseUpdate(billingResult: BillingResult, list: List<Purchase>?) {
    }

    /**
     * Logout is offered to any account that is not anonymous.
     */
    override fun shouldShowLogout(): Boolean = !AccountManager.getInstance().isAnonymous()

    override fun onLogoutClick() {
        Analytics.logEvent(analytics, "LogoutTap")
        // logoutAndExit runs only when the user confirms.
        DialogUtils.showDialog(this, getString(R.string.logout_are_you_sure), ::logoutAndExit, getString(R.string.confirm_logout), getString(R.string.cancel))
    }

 
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.settings)
        analytics.logEvent("SettingsShown", null)
        // Must be read before populateSettingsList, which uses it to choose the username row and
        // whether to show the password row.
        loggedIn = PhonerSdk.getUsername().isNotEmpty()
        logoutButtonText = getString(R.string.logout)
        populateSettingsList()
        refreshEmail()
    }

    /**
     * updateIdVerificationItem runs before a possible rebuild, and the forwarding and permission
     * updates run after it, so a new row object still gets current text. The final
     * notifyDataSetChanged redraws all of these edits at once.
     */
    override fun onResume() {
        super.onResume()
        updateIdVerificationItem()
        onLoginStateChanged()
        refreshEmail()
        updateForwardingItem()
        updatePermissionsItem()
        binding.recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Chains two purchase queries after the billing connection is set up: subscriptions first,
     * then in-app purchases only if no subscription was found.
     */
    private class PurchaseRestoreListener(
            val onNoPurchases: () -> Dialog,
            val billingClient: BillingClient,
            val onRestored: () -> Unit
    ) : BillingClientStateListener {
        override fun onBillingSetupFinished(billingResult: BillingResult) {
            // Starts the chain with the "subs" query.
            billingClient.queryPurchasesAsync("subs") { subsResult: BillingResult, subPurchases: List<Purchase>? ->
                onSubscriptionsQueried(onRestored, billingClient, onNoPurchases, subsResult, subPurchases)
            }
        }

        override fun onBillingServiceDisconnected() {
            // A dropped connection is reported in the same way as finding no purchases.
            onNoPurchases()
        }

        private fun onSubscriptionsQueried(onRestored: () -> Unit, billingClient: BillingClient, onNoPurchases: () -> Dialog, subsResult: BillingResult, subPurchases: List<Purchase>?) {
            // Success needs a zero response code and at least one purchase. A null or empty list,
            // or any other code, falls through to the in-app query. Example: code 0 with an empty
            // list still queries "inapp".
            if (subsResult.responseCode == 0 && subPurchases != null && !subPurchases.isEmpty()) {
                onRestored()
            } else {
                billingClient.queryPurchasesAsync("inapp") { iapResult: BillingResult, iapPurchases: List<Purchase>? ->
                    onInAppPurchasesQueried(onRestored, onNoPurchases, iapResult, iapPurchases)
                }
            }
        }

        private fun onInAppPurchasesQueried(onRestored: () -> Unit, onNoPurchases: () -> Dialog, iapResult: BillingResult, iapPurchases: List<Purchase>?) {
            // Same test for in-app purchases; failing it here ends the flow with the no-purchases
            // dialog.
            if (iapResult.responseCode == 0 && iapPurchases != null && !iapPurchases.isEmpty()) {
                onRestored()
            } else {
                onNoPurchases()
            }
        }
    }
}

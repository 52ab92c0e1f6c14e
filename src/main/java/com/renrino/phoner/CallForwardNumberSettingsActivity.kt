/*
 * Lets the user pick what happens to calls to one of their numbers: off, forwarding to another
 * number, the account-wide setting, or a custom voicemail greeting. loadSettings reads the stored
 * values from AccountManager, derives the current choice into `setting`, and rebuilds every row
 * and the adapter. A tap goes through changeSetting and then applySetting, which changes `setting`
 * at once, sends it to the settings updater and restores the old value if the request fails.
 * Forwarding without a stored endpoint, and voicemail, first open the verification or recording
 * screen, and onActivityResult sends the value once that screen reports back. loadSettings must
 * run before updateItems, because the four switch rows are lateinit fields that only loadSettings
 * creates.
 */
package com.renrino.phoner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import com.renrino.phoner.adapters.SettingsAdapter
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.helpers.VoipFallbackType
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.utils.ColorUtils
import com.renrino.phoner.utils.DialogUtils
import com.renrino.phoner.utils.PhoneFormatter
import com.renrino.phoner.utils.TextHelper
import com.renrino.phoner.models.SettingsRowSwitch
import com.renrino.phoner.models.PackTracker
import com.renrino.phoner.models.SectionHeaderItem
import com.renrino.phoner.models.SettingsRow
import com.renrino.phoner.models.SettingsRowButton
import com.renrino.phoner.number_verification.NumberVerificationActivity
import com.renrino.phonerengine.AddressType
import com.renrino.phonerengine.PhonerError
import com.renrino.phonerengine.PhonerField
import com.renrino.phonerengine.PhonerObject
import timber.log.Timber

class CallForwardNumberSettingsActivity : BaseSettingsActivity() {
    /**
     * A missing extra becomes an empty string, and onCreate finishes the screen on that value.
     */
    private val number: String by lazy { intent.getStringExtra(ARG_MY_NUMBER) ?: "" }

    /**
     * The one option the switches show as checked: set by loadSettings from stored values, and
     * changed by applySetting before the server answers.
     */
    private var setting: VoipFallbackType = VoipFallbackType.DEFAULT
    private lateinit var numberNode: PhonerObject

    /**
     * Replaced on every loadSettings call; updateItems only flips their checked state in place.
     */
    private lateinit var offItem: SettingsRowSwitch
    private lateinit var globalItem: SettingsRowSwitch
    private lateinit var callForwardItem: SettingsRowSwitch
    private lateinit var voicemailItem: SettingsRowSwitch

    private lateinit var setupCallForwardItem: SettingsRowButton

    private fun startNumberVerification() {
        // The theme extra this screen was started with is passed on, with 0 when it is absent.
        val activityIntent = NumberVerificationActivity.createCallForwardNumberIntent(this, intent.getIntExtra("theme", 0))
        startActivityForResult(activityIntent, REQUEST_VERIFY_NUMBER)
        applyForwardTransition()
    }

    private fun startVoiceRecording() {
        val activityIntent = VoiceRecordingActivity.createIntent(this, number, intent.getIntExtra("theme", 0))
        startActivityForResult(activityIntent, REQUEST_RECORD_VOICE)
        applyForwardTransition()
    }

    /**
     * The refreshed object is not used; this hides the progress shown before the refresh and then
     * runs the deferred voicemail update.
     */
    private fun onVoicemailRefreshDone(updateVoicemail: () -> Unit, phonerObject: PhonerObject) {
        hideProgress()
        updateVoicemail()
    }

    private fun onVoicemailRefreshFailed(updateVoicemail: () -> Unit, error: PhonerError) {
        hideProgress()
        // Proceed even if the request fails
        updateVoicemail()
    }

    /**
     * A tap on the option already selected does nothing. Leaving VOICEMAIL asks first, because the
     * greeting will be cleared; cancelling leaves everything as it was. Example: setting is
     * VOICEMAIL, the user taps OFF and confirms, so applySetting(OFF, endpoint, true) runs.
     */
    private fun changeSetting(newSetting: VoipFallbackType, endpoint: String) {
        if (setting == newSetting) return

        if (setting == VoipFallbackType.VOICEMAIL) {
            DialogUtils.showConfirmationDialog(
                this, R.string.recorded_voice_greeting_will_be_cleared, {
                    applyClearedSetting(newSetting, endpoint)
                }, null)
            return
        } else {
            applySetting(newSetting, endpoint, false)
        }
    }

    private fun applyClearedSetting(newSetting: VoipFallbackType, endpoint: String) {
        applySetting(newSetting, endpoint, true)
    }

    /**
     * Only one switch can be checked, since all four compare against the single `setting` value;
     * the rows are changed in place, so the whole list is redrawn.
     */
    private fun updateItems() {
        offItem.setChecked(setting == VoipFallbackType.OFF)
        globalItem.setChecked(setting == VoipFallbackType.DEFAULT)
        voicemailItem.setChecked(setting == VoipFallbackType.VOICEMAIL)
        callForwardItem.setChecked(setting == VoipFallbackType.CALL_FORWARD)
        binding.recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Writes VOIP_FALLBACK for this number with the option's value; either callback may be null,
     * in which case that outcome is dropped.
     */
    private fun requestSettingUpdate(
        newSetting: VoipFallbackType,
        onError: ((error: PhonerError) -> Unit)?,
        onSuccess: ((phonerObject: PhonerObject) -> Unit)?
    ) {
        ErrorHandler.getSettingsUpdater().updateNumberSetting(
            this,
            number,
            PhonerField.VOIP_FALLBACK,
            newSetting.value,
            { notifySuccess(onSuccess, it) }, { notifyError(onError, it) }
        )
    }

    private fun notifySuccess(onSuccess: ((phonerObject: PhonerObject) -> Unit)?, phonerObject: PhonerObject) {
        onSuccess ?: return
        onSuccess(phonerObject)
    }

    private fun notifyError(onError: ((error: PhonerError) -> Unit)?, error: PhonerError) {
        onError ?: return
        onError(error)
    }

    private fun applySetting(newSetting: VoipFallbackType, endpoint: String, clearGreeting: Boolean) {
        val previousSetting = setting
        // CALL_FORWARD without an endpoint and VOICEMAIL never change the setting here. They open
        // the verification or recording screen, and the value is sent from onActivityResult once
        // that screen reports back. A greeting that is to be cleared is cleared first.
        when (newSetting) {
            // With a stored endpoint, CALL_FORWARD falls through to the normal update below and
            // keeps that endpoint.
            VoipFallbackType.CALL_FORWARD ->
                if (endpoint.isEmpty()) {
                    if (clearGreeting) {
                        clearVoicemailGreeting()
                    }
                    startNumberVerification()
                    return
                }
            VoipFallbackType.VOICEMAIL -> {
                startVoiceRecording()
                return
            }
            else -> {
            }
        }

        // Set before the request so the switches change at once; previousSetting is what onError
        // restores if the write fails.
        setting = newSetting
        requestSettingUpdate(newSetting, onError = {
            setting = previousSetting
            updateItems()

            ErrorHandler.showError(this, it)
        }, onSuccess = null)

        // Runs right after the request is sent, not when it answers.
        updateItems()
        // The greeting is cleared only after the new setting has been sent. Example: VOICEMAIL to
        // OFF, confirmed, gives setting OFF, the request, the redraw, then the clear.
        if (clearGreeting) {
            clearVoicemailGreeting()
        }
    }

    /**
     * Called again after every refresh, so the rows always match what AccountManager holds at that
     * moment.
     */
    private fun loadSettings() {
        numberNode = AccountManager.getInstance().getNumberNode(number)
        val isForwardingActive = AccountManager.getInstance().isForwardingEnabled()
        val voipFallbackSetting = AccountManager.getInstance().getNumberSetting(number, PhonerField.VOIP_FALLBACK)
        val voipFallbackEndpoint = AccountManager.getInstance().getNumberSetting(number, PhonerField.VOIP_FALLBACK_ENDPOINT)
        val voiceGreeting = numberNode.getString("voiceMailGreeting", "")

        // Order matters. A stored forwarding value counts only with a non-empty endpoint;
        // otherwise the greeting decides. Example: stored CALL_FORWARD with endpoint "" gives
        // VOICEMAIL if a greeting exists, else OFF.
        setting = when {
            voipFallbackSetting == VoipFallbackType.CALL_FORWARD.value && voipFallbackEndpoint.length > 0 -> VoipFallbackType.CALL_FORWARD
            voipFallbackSetting == VoipFallbackType.DEFAULT.value -> VoipFallbackType.DEFAULT
            voiceGreeting.length > 0 -> VoipFallbackType.VOICEMAIL
            else -> VoipFallbackType.OFF
        }

        val offTitle = getString(R.string.set_to_off)
        val offDesc = getString(R.string.turn_off_forwarding_and_custom_voicemail)
        // Each listener keeps the endpoint read here, so a new endpoint reaches the click handlers
        // only after loadSettings rebuilds the rows.
        offItem = SettingsRowSwitch(offTitle, offDesc, (setting == VoipFallbackType.OFF), View.OnClickListener { onOffClicked(voipFallbackEndpoint, it) })

        val callForwardTitle = getString(R.string.call_forwarding_on)
        val callForwardDesc = buildCallForwardDescription(voipFallbackEndpoint)

        callForwardItem = SettingsRowSwitch(callForwardTitle, callForwardDesc, (setting == VoipFallbackType.CALL_FORWARD), View.OnClickListener { onCallForwardClicked(voipFallbackEndpoint, it) })

        val globalTitle = getString(R.string.follow_account_wide_settings)
        val globalDesc = buildGlobalDescription(isForwardingActive)

        globalItem = SettingsRowSwitch(globalTitle, globalDesc, (setting == VoipFallbackType.DEFAULT), View.OnClickListener { onDefaultClicked(voipFallbackEndpoint, it) })

        val voiceTitle = getString(R.string.title_customize_voice_greeting)
        val voiceDesc = buildVoicemailDescription(voiceGreeting)

        voicemailItem = SettingsRowSwitch(voiceTitle, voiceDesc, (setting == VoipFallbackType.VOICEMAIL), View.OnClickListener { onVoicemailClicked(voipFallbackEndpoint, it) })

        val section1Items = ArrayList<SettingsRow>()
        section1Items.add(SectionHeaderItem(R.string.number_settings, SectionHeaderItem.HeaderType.SETTINGS_TITLE))
        section1Items.add(offItem)
        section1Items.add(callForwardItem)
        section1Items.add(globalItem)
        section1Items.add(voicemailItem)

        // The pair holds the button's title and description; with no endpoint the description is
        // empty.
        setupCallForwardItem = buildCallForwardingTitle(voipFallbackEndpoint).let {
            SettingsRowButton(it.first, it.second, onClickListener = View.OnClickListener { onSetupClicked(it) })
        }

        val section2Items: ArrayList<SettingsRow> = ArrayList()
        section2Items.add(SectionHeaderItem(R.string.set_up, SectionHeaderItem.HeaderType.SETTINGS_TITLE))
        section2Items.add(setupCallForwardItem)

        val allItems: ArrayList<SettingsRow> = ArrayList()
        allItems.addAll(section1Items)
        allItems.addAll(section2Items)

        // Applied to each section on its own, on the same row objects that allItems holds.
        PackTracker.applyGrouping(section1Items)
        PackTracker.applyGrouping(section2Items)

        // A new adapter replaces the previous one on each call.
        binding.recyclerView.adapter = SettingsAdapter(allItems)
    }

    private fun onOffClicked(endpoint: String, @Suppress("UNUSED_PARAMETER") view: View) {
        changeSetting(VoipFallbackType.OFF, endpoint)
    }

    private fun onCallForwardClicked(endpoint: String, @Suppress("UNUSED_PARAMETER") view: View) {
        changeSetting(VoipFallbackType.CALL_FORWARD, endpoint)
    }

    private fun onDefaultClicked(endpoint: String, @Suppress("UNUSED_PARAMETER") view: View) {
        changeSetting(VoipFallbackType.DEFAULT, endpoint)
    }

    private fun onVoicemailClicked(endpoint: String, @Suppress("UNUSED_PARAMETER") view: View) {
        changeSetting(VoipFallbackType.VOICEMAIL, endpoint)
    }

    /**
     * Always opens verification, whatever the current option; the setting is written only when
     * that screen returns a number.
     */
    private fun onSetupClicked(@Suppress("UNUSED_PARAMETER") view: View) {
        startNumberVerification()
    }

    private fun clearVoicemailGreeting() {
        // Passing null as the greeting asks the server to clear it; a failure is shown to the
        // user.
        ErrorHandler.getSettingsUpdater().setVoicemailGreeting(
            this,
            number,
            null,
            "audio/wav",
            { onGreetingCleared(it) },
            { showRequestError(it) }
        )

        // Runs as soon as the request is sent, with the locally held values; onGreetingCleared
        // later refreshes the numbers and reloads again.
        loadSettings()
    }

    /**
     * Refreshes the numbers after a successful clear; a failed refresh leaves the screen as it
     * was.
     */
    private fun onGreetingCleared(phonerObject: PhonerObject) {
        ErrorHandler.getSettingsUpdater().refreshNumbers(
            this,
            {
                onNumbersRefreshed(it)
            },
            {
                // Errors of this refresh are ignored
                ignoreError(it)
            }
        )
    }

    private fun onNumbersRefreshed(phonerObject: PhonerObject) {
        loadSettings()
    }

    private fun ignoreError(@Suppress("UNUSED_PARAMETER") error: PhonerError) {
    }

    private fun showRequestError(error: PhonerError) {
        ErrorHandler.showError(this, error)
    }

    /**
     * With no endpoint, the "tap to set up" tail is drawn in the accent colour. Example: a
     * 13-character lead text plus a space puts start at 14, and a 13-character tail gives end 27.
     * indexOf finds the first match, so a lead text that already contains the tail would start the
     * span there.
     */
    private fun buildCallForwardDescription(endpoint: String): CharSequence =
        if (endpoint.isEmpty()) {
            val tapToSetupMessageSegment = getString(R.string.tap_to_setup)
            val tapToSetupMessage = getString(R.string.forward_calls_to_different_number) + " " + tapToSetupMessageSegment
            val spannable = SpannableString(tapToSetupMessage)
            val start = tapToSetupMessage.indexOf(tapToSetupMessageSegment)
            val end = tapToSetupMessage.length

            val colorSpan = ForegroundColorSpan(ColorUtils.getAccentColor(this))
            spannable.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable
        } else {
            // The stored endpoint goes through TextHelper.endpointOf and is then formatted as a
            // phone number.
            getString(R.string.calls_forwarded_to_number, PhoneFormatter.formatNumber(TextHelper.endpointOf(endpoint, AddressType.ENDPOINT)))
        }

    private fun buildCallForwardingTitle(endpoint: String): Pair<String, String> =
        if (endpoint.isEmpty()) {
            Pair(getString(R.string.setup_call_forwarding), "")
        } else {
            Pair(getString(R.string.change_forwarding_number), getString(R.string.calls_forwarded_to_number, PhoneFormatter.formatNumber(TextHelper.endpointOf(endpoint, AddressType.ENDPOINT))))
        }

    /**
     * Describes the account-wide forwarding, not this number's; both texts end with the pointer to
     * the home settings.
     */
    private fun buildGlobalDescription(isForwardingActive: Boolean): CharSequence {
        val configureText = getString(R.string.configure_in_home_settings)
        return if (isForwardingActive) {
            getString(R.string.calls_forwarded_to_number, PhoneFormatter.formatNumber(TextHelper.endpointOf(AccountManager.getInstance().getForwardEndpoint(), AddressType.ENDPOINT))) + " " + configureText
        } else {
            getString(R.string.forwarding_not_active) + " " + configureText
        }
    }

    /**
     * Same accent-coloured hint as the forwarding row; once a greeting exists, only the plain
     * title is shown.
     */
    private fun buildVoicemailDescription(voiceGreeting: String): CharSequence {
        return if (voiceGreeting.isEmpty()) {
            val tapToSetupMessageSegment = getString(R.string.tap_to_setup)
            val tapToSetupMessage = getString(R.string.use_custom_voicemail_greeting) + " " + tapToSetupMessageSegment
            val spannable = SpannableString(tapToSetupMessage)
            val start = tapToSetupMessage.indexOf(tapToSetupMessageSegment)
            val end = tapToSetupMessage.length

            val colorSpan = ForegroundColorSpan(ColorUtils.getAccentColor(this))
            spannable.setSpan(colorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable
        } else {
            getString(R.string.use_custom_voicemail_greeting)
        }
    }

    /**
     * The endpoint write's reply is not used here; the numbers are refreshed and the screen
     * rebuilt, and refresh errors are ignored.
     */
    private fun onEndpointLoaded(phonerObject: PhonerObject) {
        ErrorHandler.getSettingsUpdater().refreshNumbers(
            this,
            {
                loadSettings()
            },
            {
                ignoreError(it)
            }
        )
    }

    private fun showEndpointError(error: PhonerError) {
        ErrorHandler.showError(this, error)
    }

    /**
     * After verification, the forwarding type is written first and the endpoint only once that
     * write succeeds. The progress stays visible until the second write answers or the first one
     * fails.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_VERIFY_NUMBER ->
                if (resultCode == Activity.RESULT_OK) {
                    val endpointNumber = data?.getStringExtra("number")
                    // A cancelled screen or a missing number leaves the setting as it was, with no
                    // progress shown.
                    if (endpointNumber.isNullOrEmpty()) return

                    // The endpoint is stored with the ENDPOINT prefix in front of the verified
                    // number.
                    Timber.d(AddressType.ENDPOINT.prefix + endpointNumber)

                    showProgress(true)

                    requestSettingUpdate(VoipFallbackType.CALL_FORWARD, onError = {
                        hideProgress()
                        ErrorHandler.showError(this, it)
                    }, onSuccess = {
                        // The reply of the endpoint write holds the numbers with the new endpoint,
                        // so the screen is rebuilt from it.
                        ErrorHandler.getSettingsUpdater().updateNumberSetting(this, number, PhonerField.VOIP_FALLBACK_ENDPOINT, AddressType.ENDPOINT.prefix + endpointNumber, {
                            hideProgress()
                            loadSettings()
                            // Refreshes the numbers as well, which leads to a second loadSettings
                            // once the refresh returns.
                            onEndpointLoaded(it)
                        }, {
                            hideProgress()
                            showEndpointError(it)
                        })
                    })
                }
            REQUEST_RECORD_VOICE -> {
                // Deferred so both result paths below can share it; the rows are rebuilt right
                // after the request is sent, not when it answers.
                val updateVoicemail = {
                    requestSettingUpdate(VoipFallbackType.VOICEMAIL, onError = {
                        ErrorHandler.showError(this, it)
                    }, onSuccess = null)

                    loadSettings()
                }

                // Any other result code changes nothing, so the earlier option stays selected.
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        updateVoicemail()
                    }
                    // Refresh first, then apply the voicemail setting
                    21013 -> {
                        showProgress(true)
                        // Success and failure both lead to updateVoicemail, so the voicemail
                        // setting is sent either way.
                        ErrorHandler.getSettingsUpdater().refreshNumbers(
                            this,
                            {
                                onVoicemailRefreshDone(updateVoicemail, it)
                            },
                            {
                                onVoicemailRefreshFailed(updateVoicemail, it)
                            }
                        )
                    }
                }
            }
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Slides the screen out to the right when going back.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (number.isEmpty()) {
            finish()
        }

        loadSettings()
        // Logged on each creation of the screen.
        Analytics.logEvent(analytics, "NumberForwardingVoicemailShown")
    }

    /**
     * The request codes tell the two child screens apart in onActivityResult; the extras written
     * by createIntent are the ones this activity reads back.
     */
    companion object IntentFactory {
        private const val REQUEST_VERIFY_NUMBER = 2000
        private const val REQUEST_RECORD_VOICE = 2001

        private const val ARG_MY_NUMBER = "myNumber"

        /**
         * The number must be non-empty, or onCreate finishes the screen; the theme is handed on to
         * the child screens.
         */
        fun createIntent(packageContext: Context, myNumber: String, theme: Int): Intent {
            return Intent(packageContext, CallForwardNumberSettingsActivity::class.java).apply {
                putExtra(ARG_MY_NUMBER, myNumber)
                putExtra("theme", theme)
            }
        }
    }

}

/*
 * Shows and edits the settings of one phone number, named by the "myNumber" extra, as rows in a
 * recycler view. onCreate reads the number's node from AccountManager and builds every row once
 * through populateItems and the build helpers. onResume re-reads the node, rewrites the text,
 * toggles and listeners on those same row objects, then redraws the adapter, so populateItems must
 * have run before any refresh method. Color and preview-privacy changes are saved through a
 * delayed action kept in a field, and local state is rolled back if the save fails. Rename, renew,
 * delete and deactivate flows come back through activity-result launchers, and the delete and
 * deactivate paths finish the screen with their own result codes.
 */
package com.renrino.phoner

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.CompoundButton
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.renrino.phoner.create_number_v2.CreateNumberStorePage
import com.renrino.phoner.dialogs.DialogDeleteNumberConfirm
import com.renrino.phoner.adapters.SettingsAdapter
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.helpers.NotificationSoundDefaults
import com.renrino.phoner.helpers.RingtoneOption
import com.renrino.phoner.helpers.VoipFallbackType
import com.renrino.phoner.listeners.ColorPickerListener
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.utils.ColorUtils
import com.renrino.phoner.utils.DelayedAction
import com.renrino.phoner.utils.DialogUtils
import com.renrino.phoner.utils.PhoneFormatter
import com.renrino.phoner.utils.ShareUtils
import com.renrino.phoner.utils.TextHelper
import com.renrino.phoner.models.ActionItem
import com.renrino.phoner.models.ColorSettingItem
import com.renrino.phoner.models.PackTracker
import com.renrino.phoner.models.SectionHeaderItem
import com.renrino.phoner.models.SettingsRow
import com.renrino.phoner.models.SettingsRowButton
import com.renrino.phoner.models.SettingsRowSwitch
import com.renrino.phonerengine.AddressType
import com.renrino.phonerengine.PhonerError
import com.renrino.phonerengine.PhonerField
import com.renrino.phonerengine.PhonerObject
import com.renrino.phonerengine.ViewUtils

/**
 * Number settings screen for a single number.
 */
class NumberSettingsActivity : BaseSettingsActivity() {

    companion object {
        @JvmStatic
        fun createIntent(packageContext: Context, myNumber: String, theme: Int): Intent {
            return Intent(packageContext, NumberSettingsActivity::class.java)
                .apply {
                    putExtra("myNumber", myNumber)
                    putExtra("theme", theme)
                }
        }
    }

    /**
     * Read lazily from the launch intent; a missing extra becomes an empty string, which onCreate
     * and onResume both answer by finishing the screen.
     */
    private val number by lazy { intent.getStringExtra("myNumber") ?: "" }
    /**
     * Assigned in onCreate and again in populateItems and onResume, so the refresh methods always
     * read the most recently fetched node.
     */
    private lateinit var numberNode: PhonerObject

    /**
     * Each field holds at most one scheduled save: a new change cancels the previous one before
     * scheduling its own, and onBackPressed runs whatever is still pending.
     */
    private var pendingColorUpdate: DelayedAction? = null
    private var pendingPrivacyUpdate: DelayedAction? = null

    /**
     * Rows are kept as fields so the refresh methods can change their text and checked state in
     * place without rebuilding the list; each is assigned by the matching build helper.
     */
    private lateinit var headerItem: NumberHeaderItem
    private lateinit var numberNameItem: SettingsRowButton
    private lateinit var forwardingVoicemailItem: SettingsRowButton
    private lateinit var recordItem: SettingsRowSwitch
    private lateinit var doNotDisturbItem: SettingsRowButton
    private lateinit var hidePreviewItem: SettingsRowSwitch
    private lateinit var changeColorItem: ColorSettingItem
    private lateinit var notificationSoundItem: SettingsRowButton
    private lateinit var ringtoneSoundItem: SettingsRowButton

    /**
     * The current name flows through the view model, both the stored name set while building rows
     * and names returned from the rename screen, so one observer updates the header and the row.
     */
    private val viewModel: NumberSettingsViewModel by viewModels()

    /**
     * Launchers are registered as property initializers, during construction, because the Activity
     * Result API rejects registration once the activity has started.
     */
    private val nameLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        onRenameResult(this, result)
    }

    /**
     * Handles the renew store page; success is detected by an extra in onNumberPurchasedResult,
     * not by the result code.
     */
    private val renewLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result: ActivityResult ->
        onNumberPurchasedResult(this, result)
    }

    /**
     * Handles the delete confirmation dialog opened by launchCleanNumberConfirm.
     */
    private val cleanLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            onDeleteNumberResult(this, result)
        }

    /**
     * Handles the deactivate confirmation dialog opened after onDeactivateNumberFetched checks the
     * refreshed node.
     */
    private val deactivateLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            onDeactivateNumberResult(this, result)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (number.isEmpty()) finish()
        numberNode = AccountManager.getInstance().getNumberNode(number)
        val isFreeNumber = numberNode.getBoolean("isFree", false)
        // Anonymous type is checked first, so an anonymous number that is also flagged isFree
        // still gets the anonymous name as its title.
        title = when {
            ViewUtils.hasType(number, AddressType.ANONYMOUS) -> TextHelper.anonymousNumberName(this)
            isFreeNumber -> getString(R.string.free_number)
            else -> getString(R.string.number_settings)
        }
        analytics.logEvent("NumberSettingsShown", null)
        // Rows are built here so the lateinit row fields exist before onResume, which the
        // lifecycle always runs after onCreate, binds listeners to them.
        populateItems()

        // LiveData delivers its latest value once the activity starts, so the name pushed by
        // buildNameItems is applied again through updateNumberName on the first callback.
        viewModel.numberName.observe(this) { newName ->
            onNumberNameChanged(this, newName)
        }
    }

    override fun onResume() {
        super.onResume()
        // The node is fetched again because other screens opened from here can change it; if it is
        // gone the screen closes instead of showing stale data.
        val node = AccountManager.getInstance().getNumberNode(number)
        if (node == null) {
            finish()
            return
        }
        numberNode = node
        if (number.isEmpty()) finish()
        // Each step only mutates row objects, and the single notifyDataSetChanged below redraws
        // them all at once.
        updateHeader()
        setupColorPicker()
        updateForwardingText()
        setupRecordingToggle()
        updateDoNotDisturbText()
        setupHidePreviewToggle()
        updateSoundSummaries()
        binding.recyclerView.adapter?.notifyDataSetChanged()
    }

    /**
     * Pending saves are run at once and then cancelled, so a color or privacy change made just
     * before leaving is still sent and is not sent a second time later.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        pendingColorUpdate?.let {
            it.run()
            it.cancel()
        }
        pendingColorUpdate = null
        pendingPrivacyUpdate?.let {
            it.run()
            it.cancel()
        }
        pendingPrivacyUpdate = null
    }

    private fun buildHeaderItem(): NumberHeaderItem {
        return NumberHeaderItem(numberNode).apply {
            // The share view is disabled around the share call to block repeat taps while it runs.
            setShareListener { v ->
                analytics.logEvent("ShareNumberTap", null)
                v.isEnabled = false
                ShareUtils.shareNumber(this@NumberSettingsActivity, getDisplayNumber(), getDisplayName())
                v.isEnabled = true
            }
            // The dialog is seeded with the hex of the color currently selected in the color row;
            // confirming it calls colorChangeConfirmed.
            setColorListener { _ ->
                val currentColorHex = ColorUtils.colorFromIndex(changeColorItem.selectedColor)
                DialogUtils.showColorChangeDialog(
                    this@NumberSettingsActivity,
                    { colorChangeConfirmed() },
                    currentColorHex,
                )
            }
        }
    }

    private fun buildNameItems(): MutableList<SettingsRow> {
        val list = mutableListOf<SettingsRow>()
        // Anonymous numbers get no name section, and numberNameItem is never assigned for them.
        if (!ViewUtils.hasType(number, AddressType.ANONYMOUS)) {
            list += SectionHeaderItem(R.string.change_name, SectionHeaderItem.HeaderType.SETTINGS_TITLE)
            val currentName = numberNode.getString("name", "")
            // Seeds the view model with the stored name so the click handler and the observer
            // start from the same value.
            viewModel.updateNumberName(currentName)
            // For example, an empty stored name shows the "name this number" prompt with "tap to
            // add name", while a stored name "Work" becomes the title with "tap to change".
            val (title, arrowText) = if (currentName.isEmpty()) {
                val title = getString(R.string.name_this_number)
                val arrowText = getString(R.string.tap_to_add_name)
                Pair(title, arrowText)
            } else {
                val title = currentName
                val arrowText = getString(R.string.tap_to_change)
                Pair(title, arrowText)
            }
            // On click the rename screen receives the view model's name, falling back to the name
            // read at build time, so a rename made after building is what gets edited.
            numberNameItem = SettingsRowButton(
                title = title,
                subtitle = arrowText,
                arrowText = "",
                onClickListener = { v ->
                    val intent = SimpleInputActivity.createRenameNumberIntent(
                        this@NumberSettingsActivity,
                        number,
                        viewModel.numberName.value ?: currentName,
                        ColorUtils.themeForNumber(number),
                    )
                    nameLauncher.launch(intent)
                    applyForwardTransition()
                },
            )
            list += numberNameItem
        }
        return list
    }

    private fun buildCallSettingsItems(): MutableList<SettingsRow> {
        val items = mutableListOf<SettingsRow>()
        items += SectionHeaderItem(R.string.call_settings, SectionHeaderItem.HeaderType.SETTINGS_TITLE)

        // The "off" text is only a starting value; updateForwardingText sets the real subtitle and
        // arrow text in onResume.
        val voicemailText = getString(R.string.off_caps)
        forwardingVoicemailItem = SettingsRowButton(
            title = getString(R.string.forwarding_voice_mail),
            arrowText = voicemailText,
            onClickListener = { v ->
                startActivity(
                    CallForwardNumberSettingsActivity.createIntent(
                        this@NumberSettingsActivity, number, ColorUtils.themeForNumber(number)
                    )
                )
                applyForwardTransition()
            },
        )
        items += forwardingVoicemailItem

        // The switch starts from the stored recording flag; its listener is attached later in
        // setupRecordingToggle.
        recordItem = SettingsRowSwitch(
            title = getString(R.string.record_phone_call),
            subtitle = getString(R.string.turn_on_to_record_call),
            checked = AccountManager.getInstance().isRecordingEnabled(number),
        )
        items += recordItem
        return items
    }

    private fun buildPrivacyItems(): MutableList<SettingsRow> {
        // The preview-privacy flag is read from the node, defaulting to off when the field is
        // absent.
        val hideNotif = numberNode.getBoolean(PhonerField.NOTIFICATION_PRIVACY.key, false)

        val items = mutableListOf<SettingsRow>()
        items += SectionHeaderItem(R.string.advanced_privacy, SectionHeaderItem.HeaderType.SETTINGS_TITLE)
        // Description strings switch to texts-only wording when calls are turned off by feature
        // flag.
        val dndDescRes = if (FeatureFlags.callsEnabled) {
            R.string.do_not_disturb_description
        } else {
            R.string.do_not_disturb_description_texts_only
        }
        // Arrow text is a placeholder here; updateDoNotDisturbText sets on or off from the stored
        // setting in onResume.
        doNotDisturbItem = SettingsRowButton(
            title = getString(R.string.do_not_disturb),
            subtitle = getString(dndDescRes),
            arrowText = getString(R.string.off_caps),
            onClickListener = { v ->
                startActivity(
                    DoNotDisturbActivity.newIntent(
                        this@NumberSettingsActivity, number, ColorUtils.themeForNumber(number)
                    )
                )
                applyForwardTransition()
            },
        )
        items += doNotDisturbItem

        // Hide Notification Preview
        val previewDescRes = if (FeatureFlags.callsEnabled) {
            R.string.hide_notif_preview_description
        } else {
            R.string.hide_notif_preview_description_texts_only
        }
        hidePreviewItem = SettingsRowSwitch(
            title = getString(R.string.hide_notif_preview_title),
            subtitle = getString(previewDescRes),
            checked = hideNotif,
        )
        items += hidePreviewItem

        return items
    }

    private fun buildColorItems(): MutableList<SettingsRow> {
        val items = mutableListOf<SettingsRow>()
        items += SectionHeaderItem(R.string.change_color, SectionHeaderItem.HeaderType.SETTINGS_TITLE)

        // Starts at the stored color index; selectedColor is later compared with each pick to skip
        // repeats and kept as the value to roll back to.
        changeColorItem = ColorSettingItem(
            AccountManager.getInstance().getColorIndex(number),
            null,
        )
        items += changeColorItem
        return items
    }

    private fun buildSoundItems(): MutableList<SettingsRow> {
        val items = mutableListOf<SettingsRow>()

        // Both sound rows are always created, because updateSoundSummaries writes to both
        // unconditionally, but the ringtone row is listed only when calls are enabled.
        notificationSoundItem = SettingsRowButton(
            title = getString(R.string.notification_sound),
            arrowText = getString(R.string.default_string),
            onClickListener = { v ->
                startActivity(
                    SoundSelectionActivity.createNotificationSoundIntent(
                        this@NumberSettingsActivity,
                        number,
                        ColorUtils.themeForNumber(number),
                    )
                )
                applyForwardTransition()
            },
        )

        ringtoneSoundItem = SettingsRowButton(
            title = getString(R.string.ringtone),
            arrowText = getString(R.string.default_string),
            onClickListener = { v ->
                startActivity(
                    SoundSelectionActivity.createRingtoneIntent(
                        this@NumberSettingsActivity,
                        number,
                        ColorUtils.themeForNumber(number),
                    )
                )
                applyForwardTransition()
            },
        )

        items += SectionHeaderItem(R.string.sound, SectionHeaderItem.HeaderType.SETTINGS_TITLE)
        items += notificationSoundItem
        if (FeatureFlags.callsEnabled) {
            items += ringtoneSoundItem
        }
        return items
    }

    private fun populateItems() {
        // Refreshes numberNode as a side effect, so a rebuild after a purchase works from the new
        // node.
        val myNode = AccountManager.getInstance().getNumberNode(number).also { numberNode = it }
        val exp = myNode.getLong("expirationDate", 0L)
        // A number counts as expired only when it is not in use and its expiration time has
        // passed; for example, inUse false with expirationDate 0 is expired, while inUse true is
        // never expired whatever the date.
        val expired = !myNode.getBoolean("inUse", false) && exp < System.currentTimeMillis()
        val isDeleted = myNode.getBoolean("deleted", false)

        headerItem = buildHeaderItem()

        // Every builder runs even for expired numbers so the lateinit row fields are assigned
        // before onResume touches them.
        val nameItems = buildNameItems()
        val colorItems = buildColorItems()
        val callSettingsItems = buildCallSettingsItems()
        val notificationItems = buildPrivacyItems()
        val soundItems = buildSoundItems()
        val actionButtonItem = buildActionItem(isDeleted, expired)

        val adapterList = mutableListOf<SettingsRow>().apply {
            add(headerItem)

            // An expired number shows only the header and, when one applies, the action row.
            if (!expired) {
                addAll(nameItems)
                if (FeatureFlags.numberColorsEnabled) addAll(colorItems)
                if (FeatureFlags.callsEnabled) addAll(callSettingsItems)
                addAll(notificationItems)
                addAll(soundItems)

                // Grouping is applied per section under the same flag checks that decide which
                // sections are listed.
                PackTracker.apply {
                    applyGrouping(nameItems)
                    if (FeatureFlags.numberColorsEnabled) applyGrouping(colorItems)
                    if (FeatureFlags.callsEnabled) applyGrouping(callSettingsItems)
                    applyGrouping(notificationItems)
                    applyGrouping(soundItems)
                }
            }

            actionButtonItem?.let { add(it) }
        }

        // A new adapter replaces the old one on every call, so the rows built just above are the
        // ones shown.
        binding.recyclerView.adapter = SettingsAdapter(adapterList)
    }

    /**
     * Anonymous numbers get no action; a deleted number gets the delete row even when it is also
     * expired; an expired number gets none; any other number gets the deactivate row.
     */
    private fun buildActionItem(isDeleted: Boolean, expired: Boolean): ActionItem? {
        if (ViewUtils.hasType(number, AddressType.ANONYMOUS)) return null

        return when {
            isDeleted -> ActionItem(R.string.delete_this_number) { v ->
                launchCleanNumberConfirm()
            }
            expired -> null
            else -> ActionItem(R.string.deactivate_this_number) { v ->
                startDeactivation()
            }
        }
    }

    private fun setupColorPicker() {
        if (!FeatureFlags.numberColorsEnabled) return
        // The listener is set again on every resume, replacing the earlier one on the same row.
        changeColorItem.setColorPickerListener(object : ColorPickerListener {
            override fun onColorsSelected(vararg integers: Int) {
                // Only a single-color selection is handled; any other count is ignored.
                if (integers.size != 1) return
                val color = integers[0]
                val oldColor = changeColorItem.selectedColor
                // Picking the color already selected does nothing, so no save is scheduled.
                if (color == oldColor) return

                // The color is applied locally first so the screen responds at once; oldColor was
                // captured beforehand so a failed save can restore it.
                applyNumberColor(color)

                // Cancelling the earlier action before scheduling a new one leaves only the latest
                // pick to be sent.
                pendingColorUpdate?.cancel()
                pendingColorUpdate = null

                // Saving is delayed so quick successive picks only send the last one
                pendingColorUpdate = DelayedAction(Handler(Looper.getMainLooper()), 2.0, false) {
                    ErrorHandler.getSettingsUpdater().updateNumberSetting(
                        this@NumberSettingsActivity,
                        number,
                        PhonerField.COLOR,
                        "$color",
                        { },
                        { e ->
                            applyNumberColor(oldColor)
                            ErrorHandler.showError(this@NumberSettingsActivity, e)
                        })
                }.apply { start() }
                analytics.logEvent("NumberSettingChangeColor")
            }
        })
    }

    /**
     * Stores the index locally, updates the color row and tints the title with the hex that index
     * maps to, then redraws the list.
     */
    private fun applyNumberColor(color: Int) {
        if (!FeatureFlags.numberColorsEnabled) return
        AccountManager.getInstance().setColorIndex(number, color)
        changeColorItem.selectedColor = color
        val colorHex = ColorUtils.colorFromIndex(color)
        setTitleColor(android.graphics.Color.parseColor(colorHex))
        binding.recyclerView.adapter?.notifyDataSetChanged()
    }

    private fun setupRecordingToggle() {
        if (!FeatureFlags.callsEnabled) return
        // The listener updates the row model at once; the stored flag is changed only by
        // enableRunnable, either directly or after the user accepts the dialog.
        recordItem.setListener { buttonView, isChecked ->
            recordItem.setChecked(isChecked)
            // The stored flag is flipped from its current value rather than set from isChecked,
            // and the analytics status is read back after the change.
            val enableRunnable = Runnable {
                val current = AccountManager.getInstance().isRecordingEnabled(number)
                AccountManager.getInstance().setRecordingEnabled(number, !current)
                val status = if (AccountManager.getInstance().isRecordingEnabled(number)) "On" else "Off"
                analytics.logEvent("NumberSettingRecording$status")
            }
            // On cancel the row model and the switch are put back, with the listener detached
            // during the flip so it does not fire again.
            val revertRunnable = Runnable {
                recordItem.setChecked(!isChecked)
                toggleCheckedSilently(buttonView, recordItem.getListener())
            }

            // Turning recording on needs the user to accept the warning dialog; turning it off
            // applies immediately.
            if (isChecked) {
                DialogUtils.showDialog(
                    this,
                    getString(R.string.recording_terms),
                    getString(R.string.phone_recording_warning),
                    "",
                    null,
                    enableRunnable,
                    revertRunnable,
                    getString(R.string.continue_string),
                    getString(R.string.cancel),
                )
            } else {
                enableRunnable.run()
            }
        }
    }

    private fun setupHidePreviewToggle() {
        val currentPrivacy = numberNode.getBoolean(PhonerField.NOTIFICATION_PRIVACY.key, false)
        // The switch is resynced from the node on every resume so it matches the saved value.
        hidePreviewItem.setChecked(currentPrivacy)
        hidePreviewItem.setListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
                hidePreviewItem.setChecked(isChecked)
                // As with color, the previous pending save is cancelled so only the last toggle is
                // sent.
                pendingPrivacyUpdate?.cancel()
                pendingPrivacyUpdate = null

                pendingPrivacyUpdate = DelayedAction(Handler(Looper.getMainLooper()), 2.0, false) {
                    // The value is sent as the string form of the boolean.
                    ErrorHandler.getSettingsUpdater().updateNumberSetting(this@NumberSettingsActivity, number, PhonerField.NOTIFICATION_PRIVACY, isChecked.toString(),
                        { },
                        { e ->
                            hidePreviewItem.setChecked(!isChecked)
                            toggleCheckedSilently(buttonView, hidePreviewItem.getListener())
                            ErrorHandler.showError(this@NumberSettingsActivity, e)
                        })
                }.apply { start() }

                val status = if (isChecked) "On" else "Off"
                analytics.logEvent("HideNotificationPreview$status")
            }
        })
    }

    /**
     * The number list is refreshed before confirming, so the in-use check in
     * onDeactivateNumberFetched sees current data; the progress dialog is dismissed on either
     * outcome.
     */
    private fun startDeactivation() {
        analytics.logEvent("DeactivateNumberTap")
        val dialog = DialogUtils.showProgress(this)
        ErrorHandler.getSettingsUpdater()
            .refreshNumbers(
                this,
                { mainObject -> onDeactivateNumberFetched(dialog, this, mainObject) },
                { e -> onDeactivateNumberError(dialog, e) },
            )
    }

    /**
     * Opens the confirmation in CLEAN mode; confirmation is handled by onDeleteNumberResult.
     */
    private fun launchCleanNumberConfirm() {
        analytics.logEvent("DeleteNumberTap")
        val intent = DialogDeleteNumberConfirm.newIntent(
            this,
            number,
            DialogDeleteNumberConfirm.Mode.CLEAN,
        )
        cleanLauncher.launch(intent)
    }

    private fun onDeactivateNumberFetched(dialog: Dialog, activity: NumberSettingsActivity, mainObject: PhonerObject) {
        dialog.dismiss()
        val myNumber = AccountManager.getInstance().getNumberNode(activity.number)
        // If the number is no longer in the account nothing more happens.
        if (myNumber == null) return
        // A number that is in use cannot be deactivated here; the user gets a message instead of
        // the confirmation dialog.
        if (myNumber.getBoolean("inUse", false)) {
            DialogUtils.showMessage(activity, R.string.number_part_of_subscription_deactivate, null)
            return
        }
        val intent = DialogDeleteNumberConfirm.newIntent(
            activity,
            activity.number,
            DialogDeleteNumberConfirm.Mode.DEACTIVATE,
        )
        activity.deactivateLauncher.launch(intent)
    }

    private fun onDeactivateNumberError(dialog: Dialog, e: PhonerError) {
        dialog.dismiss()
        ErrorHandler.showError(this, e)
    }

    private fun updateHeader() {
        // Unlike populateItems, expiry here looks only at the date and ignores inUse.
        val expiredAt = numberNode.getLong("expirationDate", 0L)
        val expiredNow = expiredAt < System.currentTimeMillis()
        val isActive = numberNode.getBoolean("inUse", false)
        val isFreeNumber = numberNode.getBoolean("isFree", false)
        val isTerminated = numberNode.getBoolean("terminated", false)

        headerItem.bindHeader(
            expiredAt,
            isTerminated,
            isActive,
            isFreeNumber,
        )
        headerItem.setRenewListener { v ->
            analytics.logEvent("NumberSettingRenewTap")

            // Branch order matters: an expired non-anonymous number is handled first, terminated
            // ones only get a message and others go to the renew page; otherwise an in-use number
            // opens the store's subscription page; everything else goes to the renew page. An
            // expired anonymous number therefore falls through to the later branches.
            when {
                expiredNow && !ViewUtils.hasType(number, AddressType.ANONYMOUS) -> {
                    if (isTerminated) {
                        val text = getString(R.string.number_expired_cannot_extend)
                        DialogUtils.showMessage(this, text, null)
                    } else {
                        val intent = CreateNumberStorePage.createRenewIntent(this, number)
                        renewLauncher.launch(intent)
                        if (isFreeNumber) {
                            analytics.logEvent("FreeUserNumberSettingsUpgrade")
                        }
                    }
                }

                isActive -> {
                    val intent = Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/account/subscriptions")
                    )
                    // Pinning the package opens the Play Store app directly rather than offering a
                    // chooser.
                    intent.setPackage("com.android.vending")
                    startActivity(intent)
                }

                else -> {
                    val intent = CreateNumberStorePage.createRenewIntent(this, number)
                    renewLauncher.launch(intent)
                    if (isFreeNumber) {
                        analytics.logEvent("FreeUserNumberSettingsUpgrade")
                    }
                }
            }
        }
    }

    private fun updateForwardingText() {
        if (!FeatureFlags.callsEnabled) return
        val greeting = numberNode.getString("voiceMailGreeting", "")
        val fallbackType = AccountManager.getInstance()
            .getNumberSetting(number, PhonerField.VOIP_FALLBACK)
        // Forwarding is on when the stored fallback setting equals the call-forward value.
        val callForwardingActive = (fallbackType == VoipFallbackType.CALL_FORWARD.value)
        // For example, a call-forward setting shows the formatted forwarding target with ON; the
        // default value shows the setup prompt with the default text; any other value shows ON
        // only when a custom greeting is stored, otherwise OFF.
        when {
            callForwardingActive -> {
                val target = TextHelper.endpointOf(
                    numberNode.getString(PhonerField.VOIP_FALLBACK_ENDPOINT.key, ""),
                    AddressType.ENDPOINT,
                )
                val endpoint = PhoneFormatter.formatNumber(target)
                forwardingVoicemailItem.setSubtitle(getString(R.string.calls_forwarded_to_number, endpoint))
                forwardingVoicemailItem.setArrowText(getString(R.string.on_caps))
            }

            fallbackType == VoipFallbackType.DEFAULT.value -> {
                forwardingVoicemailItem.setSubtitle(getString(R.string.setup_forwarding_or_voicemail))
                forwardingVoicemailItem.setArrowText(getString(R.string.default_string))
            }

            else -> {
                if (greeting.isNotEmpty()) {
                    forwardingVoicemailItem.setSubtitle(getString(R.string.custom_voicemail_greeting_set))
                    forwardingVoicemailItem.setArrowText(getString(R.string.on_caps))
                } else {
                    forwardingVoicemailItem.setSubtitle(getString(R.string.setup_forwarding_or_voicemail))
                    forwardingVoicemailItem.setArrowText(getString(R.string.off_caps))
                }
            }
        }
    }

    private fun updateNumberName(newName: String) {
        // An empty name is ignored so an empty value can never blank the header or the name row.
        if (newName.isEmpty()) return
        headerItem.setName(newName)
        numberNameItem.setTitle(newName)
        numberNameItem.setSubtitle(getString(R.string.tap_to_change))
        binding.recyclerView.adapter?.notifyDataSetChanged()
    }

    // Flips the button without firing its listener
    private fun toggleCheckedSilently(
        button: CompoundButton,
        listener: CompoundButton.OnCheckedChangeListener?,
    ) {
        // The listener is removed before the flip so setting isChecked does not call it; it is
        // reattached only when one was given.
        button.setOnCheckedChangeListener(null)
        button.isChecked = !button.isChecked
        if (listener != null) {
            button.setOnCheckedChangeListener(listener)
        }
    }

    private fun updateDoNotDisturbText() {
        // Do not disturb counts as on whenever its stored setting is a non-empty string.
        val isDndActive = AccountManager.getInstance()
            .getNumberSetting(number, PhonerField.DO_NOT_DISTURB).isNotEmpty()
        doNotDisturbItem.setArrowText(
            getString(if (isDndActive) R.string.on_caps else R.string.off_caps)
        )
    }

    private fun updateSoundSummaries() {
        val ringtone = AccountManager.getInstance().getNumberSetting(number, PhonerField.RINGTONE)
        val notificationSound = AccountManager.getInstance().getNumberSetting(number, PhonerField.NOTIFICATION_SOUND)
        // An empty stored value shows the default sound's title instead of a blank label.
        ringtoneSoundItem.setArrowText(
            if (ringtone.isNotEmpty()) ringtone else RingtoneOption.DEFAULT_SOUND.title
        )
        notificationSoundItem.setArrowText(
            if (notificationSound.isNotEmpty()) notificationSound else NotificationSoundDefaults.DEFAULT_SOUND.title
        )
    }

    private fun onNumberNameChanged(activity: NumberSettingsActivity, newName: String) {
        activity.updateNumberName(newName)
    }

    private fun onRenameResult(activity: NumberSettingsActivity, result: ActivityResult) {
        // Only an OK result carrying a non-empty name is accepted; pushing it to the view model
        // lets the observer update the header and row.
        if (result.resultCode == Activity.RESULT_OK && result.data != null) {
            val name = result.data?.getStringExtra("numberName")
            if (!name.isNullOrEmpty()) {
                activity.viewModel.updateNumberName(name)
            }
        }
    }

    private fun onNumberPurchasedResult(activity: NumberSettingsActivity, result: ActivityResult) {
        val data = result.data
        // A successful purchase is recognized by the presence of this extra, whatever the result
        // code; the number list is then refreshed before the rows are rebuilt.
        if (data?.getStringExtra("numberPurchasedSuccess") != null) {
            val isFreeNumber = data.getBooleanExtra("isFreeNumber", false)
            activity.showProgress(true)
            ErrorHandler.getSettingsUpdater().refreshNumbers(
                activity,
                { p -> onNumberPurchaseSuccess(activity, isFreeNumber, p) },
                { e -> onNumberPurchaseError(activity, e) },
            )
        }
    }

    private fun onDeleteNumberResult(activity: NumberSettingsActivity, result: ActivityResult) {
        // On confirmation the caller receives result code 1000 and the screen closes.
        if (result.resultCode == Activity.RESULT_OK) {
            activity.analytics.logEvent("DeleteNumberConfirm")
            activity.setResult(1000)
            activity.finish()
        }
    }

    private fun onDeactivateNumberResult(activity: NumberSettingsActivity, result: ActivityResult) {
        // On confirmation the caller receives result code 1001 and the screen closes.
        if (result.resultCode == Activity.RESULT_OK) {
            activity.analytics.logEvent("DeactivateNumberConfirm")
            activity.setResult(1001)
            activity.finish()
        }
    }

    private fun onNumberPurchaseSuccess(activity: NumberSettingsActivity, isFreeNumber: Boolean, p: PhonerObject) {
        activity.hideProgress()
        // Rows are rebuilt from the refreshed node, then onResume is called directly to rebind
        // listeners and summaries on the new row objects.
        activity.populateItems()
        activity.onResume()
        // Only a free-number upgrade shows the purchase dialog and logs the upgrade event.
        if (isFreeNumber) {
            DialogUtils.showNumberPurchased(activity, activity.number)
            activity.analytics.logEvent("FreeUserNumberSettingsUpgradeSuccess")
        }
    }

    private fun onNumberPurchaseError(activity: NumberSettingsActivity, e: PhonerError) {
        activity.hideProgress()
        ErrorHandler.showError(activity, e)
    }

    /**
     * Reached after the user confirms the color dialog; it returns result code 51 to the caller
     * and closes the screen.
     */
    private fun colorChangeConfirmed() {
        setResult(51)
        finish()
    }
}

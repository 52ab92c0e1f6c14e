/*
 * Shows one row for each required permission (notifications, contacts, and the microphone when
 * calls are enabled), each with either an enable button or an allowed marker. Users grant
 * permissions here or leave through a two-step confirmation. The companion object builds the
 * launch intent, lists the required permissions and checks whether every one is held. Every
 * onResume runs updatePermissionViews again, so changes made in system settings or permission
 * prompts appear on return. In onboarding mode, back and skip open the confirmation dialog instead
 * of leaving, and the activity finishes itself once all required permissions are held.
 */
package com.renrino.phoner

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.renrino.phoner.databinding.GrantPermissionsBinding
import com.renrino.phoner.utils.BuildUtils
import com.renrino.phoner.utils.DialogUtils
import com.renrino.phonerengine.ViewUtils

class GrantPermissionsActivity : BaseActivity3() {
    private lateinit var binding: GrantPermissionsBinding

    /**
     * Lazy, so the intent is read only on first use. A missing extra reads as false, so only
     * intents built with onboarding = true enter onboarding mode.
     */
    private val onboardingFlag: Boolean by lazy {
        intent.getBooleanExtra("onboarding", false)
    }

    override fun getLayoutResId() = R.layout.grant_permissions

    override fun isOnboardingFlow(): Boolean = onboardingFlag

    override fun isBackButtonVisible(): Boolean = !onboardingFlag

    override fun onSkipRequested() {
        showPermissionsDialog()
    }

    /**
     * During onboarding the back press is routed into the skip confirmation. Otherwise the normal
     * back handling runs first and the transition is applied after it.
     */
    override fun onBackPressed() {
        if (isOnboardingFlow()) {
            showPermissionsDialog()
        } else {
            super.onBackPressed()
            applyBackTransition()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The binding wraps the view supplied by the base class, so it is set after super.onCreate
        // and before onResume, which reads it through updatePermissionViews.
        binding = GrantPermissionsBinding.bind(getInnerView())
        setTitle(R.string.permissions)

        // The subtitle follows the same calls flag that decides whether getRequiredPermissions
        // includes the microphone.
        val subtitleRes =
            if (FeatureFlags.callsEnabled) R.string.permissions_enjoy_full_experience
            else R.string.permissions_enjoy_full_experience_no_call
        binding.descriptionText.setText(subtitleRes)

        binding.notificationEnableButton.setOnClickListener { view -> openNotificationSettings(view) }
        binding.contactsEnableButton.setOnClickListener { view -> requestContactsPermission(view) }
        binding.micEnableButton.setOnClickListener { view -> requestMicPermission(view) }
        setSkipLabel(getString(R.string.skip))
    }

    override fun onResume() {
        super.onResume()
        updatePermissionViews()
    }

    private fun onSkipConfirmed() {
    }

    private fun onContactsGranted() {
    }

    private fun onMicGranted() {
    }

    /**
     * This is the first step of the skip flow. Its two callbacks lead to onSkipConfirmed and to
     * showLaterDialog, and only the second dialog's callback finishes the activity.
     */
    private fun showPermissionsDialog() {
        val title = getString(R.string.permission_needed)
        val message = getString(R.string.permissions_skip_confirmation)
        val leftButtonLabel = getString(R.string.go_back)
        val rightButtonLabel = getString(R.string.permissions_continue_limited)
        DialogUtils.showDialog(
            this,
            title,
            "",
            message,
            null,
            { onSkipConfirmed() },
            { showLaterDialog() },
            leftButtonLabel,
            rightButtonLabel
        )
    }

    private fun showLaterDialog() {
        val text = getString(R.string.permissions_access_later)
        val enableLater = getString(R.string.enable_later)
        val gotIt = getString(R.string.got_it)
        // The dialog's callback calls finishActivity, which ends the skip flow by closing the
        // screen.
        DialogUtils.showInfoDialog(this, text, enableLater, { finishActivity() }, null, gotIt)
    }

    private fun finishActivity() {
        finish()
    }

    /**
     * Opens the system notification settings page for this app. On API 26 and later the package
     * goes in the platform APP_PACKAGE extra, while older releases get app_package and app_uid.
     * The result is picked up when onResume refreshes the rows.
     */
    private fun openNotificationSettings(view: View?) {
        val intent: Intent = Intent()
        if (BuildUtils.isAtLeastO()) {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS")
            intent.putExtra("android.provider.extra.APP_PACKAGE", this.packageName)
        } else {
            intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS")
            intent.putExtra("app_package", this.packageName)
            intent.putExtra("app_uid", this.applicationInfo.uid)
        }
        startActivity(intent)
    }

    private fun requestContactsPermission(view: View?) {
        // requestPermission comes from the base class and is given a callback that runs
        // onContactsGranted. The row itself is refreshed by the next onResume.
        requestPermission(null, "android.permission.READ_CONTACTS") {
            onContactsGranted()
        }
    }

    private fun requestMicPermission(view: View?) {
        requestPermission(null, "android.permission.RECORD_AUDIO") {
            onMicGranted()
        }
    }

    /**
     * Each group is shown only if its entry is in getRequiredPermissions. Within a group, exactly
     * one of the allowed and enable buttons is visible, depending on the current grant state. For
     * example, with calls disabled the mic group stays hidden even if RECORD_AUDIO is granted.
     */
    private fun updatePermissionViews() {
        val requiredPermissions: List<String> = getRequiredPermissions()
        val notificationsRequired: Boolean = requiredPermissions.contains("Notifications")
        ViewUtils.setVisible(binding.notificationGroup, notificationsRequired)
        val contactsRequired = requiredPermissions.contains("android.permission.READ_CONTACTS")
        ViewUtils.setVisible(binding.contactsGroup, contactsRequired)
        val micRequired = requiredPermissions.contains("android.permission.RECORD_AUDIO")
        ViewUtils.setVisible(binding.micGroup, micRequired)
        val notificationsEnabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
        ViewUtils.setVisible(binding.notificationAllowedButton, notificationsEnabled)
        ViewUtils.setVisible(binding.notificationEnableButton, !notificationsEnabled)
        val contactsGranted = ContextCompat.checkSelfPermission(
            this,
            "android.permission.READ_CONTACTS"
        ) == PackageManager.PERMISSION_GRANTED
        ViewUtils.setVisible(binding.contactsAllowedButton, contactsGranted)
        ViewUtils.setVisible(binding.contactsEnableButton, !contactsGranted)
        val micGranted = ContextCompat.checkSelfPermission(
            this,
            "android.permission.RECORD_AUDIO"
        ) == PackageManager.PERMISSION_GRANTED
        ViewUtils.setVisible(binding.micAllowedButton, micGranted)
        ViewUtils.setVisible(binding.micEnableButton, !micGranted)
        // During onboarding, returning from settings with the last missing permission now enabled
        // closes the screen automatically.
        if (isOnboardingFlow() && hasAllPermissions(this@GrantPermissionsActivity)) {
            finish()
        }
    }

    companion object {
        @JvmStatic
        fun newIntent(context: Context, onboarding: Boolean): Intent {
            return createIntent(context, onboarding = onboarding)
        }

        fun createIntent(packageContext: Context, onboarding: Boolean = false): Intent {
            val intent = Intent(packageContext, GrantPermissionsActivity::class.java)
            // The extra is added only when true. The reader defaults to false, so false and absent
            // behave the same.
            if (onboarding) {
                intent.putExtra("onboarding", true)
            }

            return intent
        }

        /**
         * Returns false at the first entry that is not granted, so the order of entries does not
         * change the result. An empty list would yield true.
         */
        fun hasAllPermissions(context: Context): Boolean {
            val permissions = getRequiredPermissions()
            for (permission in permissions) {
                // "Notifications" is not a runtime permission; it is checked through NotificationManagerCompat.
                if (permission == "Notifications") {
                    if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
                        return false
                    }
                } else if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true
        }

        fun getRequiredPermissions(): List<String> {
            val list: MutableList<String> =
                ArrayList<String>()
            // "Notifications" is a marker string, not an Android permission name.
            // hasAllPermissions and updatePermissionViews match on it to check notification state
            // instead. A new list is built on every call.
            list.add("Notifications")
            list.add("android.permission.READ_CONTACTS")
            if (FeatureFlags.callsEnabled) {
                list.add("android.permission.RECORD_AUDIO")
            }
            return list
        }
    }
}

/*
 * Lets the user pick a ringtone or a notification sound for one phone number, the mode coming from
 * an intent extra. Setup builds the list from the option enum, marks the entry whose id matches
 * the stored setting (or the default when nothing is stored), and scrolls to it after a short
 * delay. Each selection moves the selected flag, redraws the list, plays a preview and schedules a
 * delayed save, so a burst of taps sends only the last choice. Pressing back sends a save that is
 * still waiting, and leaving the screen releases the preview player. Only the selection field for
 * the active mode is ever set.
 */
package com.renrino.phoner

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.renrino.phoner.controls.SpacingItemDecoration
import com.renrino.phoner.adapters.NotificationSoundAdapter
import com.renrino.phoner.adapters.RingtoneAdapter
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.helpers.NotificationSoundDefaults
import com.renrino.phoner.helpers.RingtoneOption
import com.renrino.phoner.listeners.NotificationSoundListener
import com.renrino.phoner.listeners.RingtoneListener
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.utils.DelayedAction
import com.renrino.phoner.utils.PhoneFormatter
import com.renrino.phoner.models.NotificationSoundData
import com.renrino.phoner.models.RingtoneData
import com.renrino.phonerengine.PhonerError
import com.renrino.phonerengine.PhonerField
import com.renrino.phonerengine.PhonerObject

class SoundSelectionActivity : BaseSettingsActivity(), NotificationSoundListener, RingtoneListener {

    /**
     * Falls back to an empty string when the extra is missing; onCreate closes the screen in that
     * case.
     */
    private val myNumber: String by lazy {
        intent.getStringExtra(KEY_MY_NUMBER) ?: ""
    }

    /**
     * These hold the item currently flagged, so the next selection can clear its flag before
     * setting the new one.
     */
    private var selectedRingtone: RingtoneData? = null
    private var selectedNotificationSound: NotificationSoundData? = null
    /**
     * At most one preview player exists; it is replaced on each selection and released in onStop.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var pendingSave: DelayedAction? = null

    /**
     * The old player is stopped and released first, so previews never overlap. MediaPlayer.create
     * returns null when it fails, and the safe call then skips start.
     */
    private fun playPreviewSound(rawResId: Int) {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
            }
            it.release()
        }
        mediaPlayer = null
        mediaPlayer = MediaPlayer.create(this, rawResId)
        mediaPlayer?.start()
    }

    // Saving is delayed so that quick consecutive selections send only the last one.
    private fun scheduleSettingSave(settingName: PhonerField, settingValue: String) {
        pendingSave?.cancel()
        pendingSave = null
        // The handler uses the main looper, so saveSetting runs on the main thread with the values
        // captured here.
        pendingSave = DelayedAction(Handler(Looper.getMainLooper()), 2.0, false) { saveSetting(settingName, settingValue) }
        pendingSave?.start()
    }

    private fun saveSetting(settingName: PhonerField, settingValue: String) {
        ErrorHandler.getSettingsUpdater().updateNumberSetting(this,
            myNumber,
            settingName,
            settingValue,
            { onSettingSaved(it) },
            { onSaveError(it) })
    }

    /**
     * Success needs no follow-up, because the list already shows the new choice.
     */
    private fun onSettingSaved(response: PhonerObject) {}

    private fun onSaveError(error: PhonerError) {
        ErrorHandler.showError(this, error)
    }

    private fun setupNotificationSounds() {
        Analytics.logEvent(analytics, "NotificationSoundSelectionShown")
        setTitle(getString(R.string.notification_sound))
        // An empty stored value is replaced by the default option's id before matching.
        val selectedNotificationSoundId = AccountManager.getInstance().getNumberSetting(myNumber,
            PhonerField.NOTIFICATION_SOUND)
            .ifEmpty {
                NotificationSoundDefaults.DEFAULT_SOUND.soundId
            }
        // Stays -1, with no item marked, when no option's id equals the stored one.
        var scrollToPos = -1
        val sounds = mutableListOf<NotificationSoundData>()

        NotificationSoundDefaults.values().forEachIndexed { index, sound ->
            val isSelected = sound.soundId == selectedNotificationSoundId
            val notificationSoundDataObj = NotificationSoundData(sound, isSelected)
            if (isSelected) {
                selectedNotificationSound = notificationSoundDataObj
                scrollToPos = index
            }
            sounds.add(notificationSoundDataObj)
        }

        binding.recyclerView.adapter = NotificationSoundAdapter(sounds, this)
        // The scroll is posted 400 ms later on the RecyclerView, giving the new adapter a chance
        // to lay out its rows first.
        binding.recyclerView.postDelayed({ scrollToNotificationSound(binding.recyclerView, scrollToPos) }, 400)
    }

    private fun scrollToNotificationSound(recyclerView: RecyclerView, scrollToPos: Int) {
        recyclerView.scrollToPosition(scrollToPos)
    }

    private fun setupRingtones() {
        Analytics.logEvent(analytics, "RingtoneSelectionShown")
        setTitle(getString(R.string.ringtone))
        val selectedRingtoneId = AccountManager.getInstance().getNumberSetting(myNumber,
            PhonerField.RINGTONE)
            .ifEmpty {
                RingtoneOption.DEFAULT_SOUND.soundId
            }
        var scrollToPos = -1
        val ringtones = mutableListOf<RingtoneData>()
        RingtoneOption.values().forEachIndexed { index, ringtone ->
            val isSelected = ringtone.soundId == selectedRingtoneId
            val ringtoneDataObj = RingtoneData(ringtone, isSelected)
            if (isSelected) {
                selectedRingtone = ringtoneDataObj
                scrollToPos = index
            }
            ringtones.add(ringtoneDataObj)
        }

        binding.recyclerView.adapter = RingtoneAdapter(ringtones, this)
        binding.recyclerView.postDelayed({ scrollToRingtone(binding.recyclerView, scrollToPos) }, 400)
    }

    private fun scrollToRingtone(recyclerView: RecyclerView, scrollToPos: Int) {
        recyclerView.scrollToPosition(scrollToPos)
    }

    /**
     * The old item's flag is cleared before the new one is set, and the whole list is redrawn
     * because two rows change.
     */
    override fun onNotificationSoundSelected(notificationSoundData: NotificationSoundData) {
        this.selectedNotificationSound?.isSelected = false
        this.selectedNotificationSound = notificationSoundData
        this.selectedNotificationSound?.isSelected = true
        binding.recyclerView.adapter?.notifyDataSetChanged()
        playPreviewSound(notificationSoundData.sound.rawResId)
        scheduleSettingSave(PhonerField.NOTIFICATION_SOUND, notificationSoundData.sound.soundId)
    }

    override fun onBackPressed() {
        // Send a still pending save right away before leaving.
        pendingSave?.run()
        // Cancelling right after the immediate run and clearing the field leave no save waiting
        // once the activity goes.
        pendingSave?.cancel()
        pendingSave = null
        super.onBackPressed()
        applyBackTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // finish() only requests closing, so the rest of onCreate still runs with the empty
        // number.
        if (myNumber.isEmpty()) finish()
        // The gap is converted to pixels and applied as spacing between list items.
        val gap = PhoneFormatter.getDimenPx(R.dimen.huge_padding)
        binding.recyclerView.addItemDecoration(SpacingItemDecoration(this, 1, gap))

        // A missing or unknown mode value falls back to RINGTONE.
        when (SoundSelectionActivity.UiMode.fromValue(intent.getIntExtra(KEY_UI_MODE,
            SoundSelectionActivity.UiMode.RINGTONE.value))) {
            SoundSelectionActivity.UiMode.RINGTONE -> setupRingtones()
            SoundSelectionActivity.UiMode.NOTIFICATION -> setupNotificationSounds()
        }
    }

    override fun onStop() {
        super.onStop()
        // Releasing here frees the player while the screen is hidden; the next selection creates a
        // new one.
        mediaPlayer?.release()
        mediaPlayer = null
    }

    override fun onRingtoneSelected(ringtoneData: RingtoneData) {
        this.selectedRingtone?.isSelected = false
        this.selectedRingtone = ringtoneData
        this.selectedRingtone?.isSelected = true
        binding.recyclerView.adapter?.notifyDataSetChanged()
        playPreviewSound(ringtoneData.ringtone.rawResId)
        scheduleSettingSave(PhonerField.RINGTONE, ringtoneData.ringtone.soundId)
    }

    private enum class UiMode(val value: Int) {
        RINGTONE(0),
        NOTIFICATION(1);

        companion object {
            /**
             * Same lookup table as in the other activity's enum; going through a sequence gives
             * the same map.
             */
            private val byValue: Map<Int, UiMode> = UiMode.values().asSequence().associateBy { it.value }

            fun fromValue(value: Int) = byValue[value] ?: RINGTONE
        }
    }

    companion object {
        /**
         * Both factories write the number, the theme and the mode that onCreate reads back.
         */
        fun createNotificationSoundIntent(packageContext: Context, myNumber: String, theme: Int) =
            Intent(packageContext, SoundSelectionActivity::class.java)
                .putExtra(KEY_MY_NUMBER, myNumber)
                .putExtra("theme", theme)
                .putExtra(KEY_UI_MODE, SoundSelectionActivity.UiMode.NOTIFICATION.value)

        fun createRingtoneIntent(packageContext: Context, myNumber: String, theme: Int) =
            Intent(packageContext, SoundSelectionActivity::class.java)
                .putExtra(KEY_MY_NUMBER, myNumber)
                .putExtra("theme", theme)
                .putExtra(KEY_UI_MODE, SoundSelectionActivity.UiMode.RINGTONE.value)
    }
}

/**
 * File-private keys; "myNumber" must match the key the factories write and myNumber reads.
 */
private const val KEY_UI_MODE = "uiMode"
private const val KEY_MY_NUMBER = "myNumber"

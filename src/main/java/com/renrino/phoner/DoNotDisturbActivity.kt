/*
 * Edits one number's do-not-disturb setting, with three choices: off, on all the time, or on
 * during a chosen window. The stored text is read once at start and turned into a mode and two
 * times. setMode then drives the check marks, status text and time fields from that state. Taps
 * and picked times call setMode with saving on, which restarts a delayed save so that a burst of
 * changes sends one update. Pressing back runs any waiting save at once.
 */
package com.renrino.phoner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.view.isVisible
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.databinding.DoNotDisturbBinding
import com.renrino.phoner.databinding.OptionItemBinding
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.utils.DelayedAction
import com.renrino.phoner.utils.TextHelper
import com.renrino.phonerengine.PhonerError
import com.renrino.phonerengine.PhonerField
import com.renrino.phonerengine.PhonerObject
import com.renrino.phonerengine.ViewUtils
import com.google.android.material.timepicker.MaterialTimePicker
import com.google.android.material.timepicker.TimeFormat
import java.util.Locale

class DoNotDisturbActivity : BaseActivity3() {

    companion object DoNotDisturbLauncher {
        fun newIntent(packageContext: Context, myNumber: String, theme: Int): Intent =
            Intent(packageContext, DoNotDisturbActivity::class.java).apply {
                putExtra("myNumber", myNumber)
                putExtra("theme", theme)
            }
    }

    private lateinit var binding: DoNotDisturbBinding
    private lateinit var offItem: OptionItemBinding
    private lateinit var alwaysOnItem: OptionItemBinding
    private lateinit var customizeItem: OptionItemBinding
    /**
     * Holds the one save waiting to run, if any. Every saving setMode call replaces or cancels it,
     * and back runs it early.
     */
    private var pendingAction: DelayedAction? = null

    private val myNumber: String by lazy {
        intent.getStringExtra("myNumber") ?: ""
    }

    /**
     * Midnight at both ends marks the all-the-time mode, so a custom window from midnight to
     * midnight cannot be stored.
     */
    private val defaultTime = "00:00"

    /**
     * The current start and end in 24-hour HH:mm form. Loading, picking and the all-the-time mode
     * write them, and saving reads them.
     */
    private var startTime = "00:00"
    private var endTime = "00:00"

    private enum class Mode { OFF, ALWAYS, CUSTOMIZE }
    private enum class TimeSetting { START, END }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without a number there is nothing to load or save, so the screen closes.
        if (myNumber.isEmpty()) {
            finish()
        }

        binding = DoNotDisturbBinding.bind(innerView)

        binding.toText.text = getString(R.string.to).lowercase(Locale.getDefault())

        showTimes(defaultTime, defaultTime)
        // The options are built before the saved setting is loaded, because setMode reaches into
        // all three option bindings.
        setupOptions()
        loadSavedSetting()
        setupTimeClicks()

        Analytics.logEvent(analytics, "DoNotDisturbShown")
    }

    override fun getLayoutResId() = R.layout.do_not_disturb

    private fun setupOptions() {
        binding.optionsParent.removeAllViews()

        offItem = OptionItemBinding.inflate(layoutInflater, binding.optionsParent, true)
        offItem.title.setText(R.string.off)
        ViewUtils.hide(offItem.secondaryText)
        offItem.container.setBackgroundResource(R.drawable.primary_ui_rounded_top)
        ViewUtils.hide(offItem.separator)
        offItem.container.setOnClickListener { onOffClicked(it) }

        alwaysOnItem = OptionItemBinding.inflate(layoutInflater, binding.optionsParent, true)
        alwaysOnItem.title.setText(R.string.all_the_time)
        ViewUtils.hide(alwaysOnItem.secondaryText)
        alwaysOnItem.container.setBackgroundResource(R.drawable.primary_ui_rect)
        alwaysOnItem.container.setOnClickListener { onAlwaysOnClicked(it) }

        customizeItem = OptionItemBinding.inflate(layoutInflater, binding.optionsParent, true)
        customizeItem.title.setText(R.string.customize)
        ViewUtils.hide(customizeItem.secondaryText)
        customizeItem.container.setBackgroundResource(R.drawable.primary_ui_rounded_bottom)
        customizeItem.container.setOnClickListener { onCustomizeClicked(it) }
    }

    private fun onOffClicked(view: View) {
        setMode(Mode.OFF, true)
    }

    private fun onAlwaysOnClicked(view: View) {
        setMode(Mode.ALWAYS, true)
    }

    private fun onCustomizeClicked(view: View) {
        setMode(Mode.CUSTOMIZE, true)
    }

    private fun setupTimeClicks() {
        binding.startTimeText.setOnClickListener { onStartTimeClicked(it) }
        binding.endTimeText.setOnClickListener { onEndTimeClicked(it) }
    }

    private fun onStartTimeClicked(view: View) {
        showTimePicker(TimeSetting.START)
    }

    private fun onEndTimeClicked(view: View) {
        showTimePicker(TimeSetting.END)
    }

    private fun loadSavedSetting() {
        val text = AccountManager.getInstance().getNumberSetting(myNumber, PhonerField.DO_NOT_DISTURB)
        // Empty stored text means off.
        if (text.isEmpty()) {
            setMode(Mode.OFF, false)
            return
        }

        // stored as "HH:mm:HH:mm" (start then end)
        val parts = text.split(":")
        // For example, "22:00:07:30" splits into four parts and gives start "22:00" and end
        // "07:30", a custom window. Text that splits into any other number of parts is shown as
        // off.
        if (parts.size != 4) {
            setMode(Mode.OFF, false)
            return
        }

        startTime = "${parts[0]}:${parts[1]}"
        endTime = "${parts[2]}:${parts[3]}"

        // "00:00:00:00" is the all-the-time value, and any other pair of times is a custom window.
        val mode = if (startTime == defaultTime && endTime == defaultTime) {
            Mode.ALWAYS
        } else {
            Mode.CUSTOMIZE
        }

        setMode(mode, false)
    }

    private fun showTimes(start: String, end: String) {
        val formattedStart = TextHelper.formatTime(start)
        val formattedEnd = TextHelper.formatTime(end)

        binding.startTimeText.text = formattedStart
        binding.endTimeText.text = formattedEnd
    }

    /**
     * Loading passes save as false, so opening the screen only shows the stored value and never
     * sends it back.
     */
    private fun setMode(mode: Mode, save: Boolean) {
        offItem.checkIcon.isVisible = mode == Mode.OFF
        alwaysOnItem.checkIcon.isVisible = mode == Mode.ALWAYS
        customizeItem.checkIcon.isVisible = mode == Mode.CUSTOMIZE

        when (mode) {
            Mode.OFF -> {
                binding.statusText.text = getString(
                    R.string.sound_from_notifications_will_be_on_off,
                    getString(R.string.on_caps)
                )
                ViewUtils.collapse(binding.timepickerGroup)
            }

            Mode.ALWAYS -> {
                // Choosing all the time resets both times to midnight, so a custom window picked
                // earlier is replaced in the saved value.
                startTime = defaultTime
                endTime = defaultTime
                showTimes(startTime, endTime)
                binding.statusText.text = getString(
                    R.string.sound_from_notifications_will_be_on_off,
                    getString(R.string.off_caps)
                )
                ViewUtils.collapse(binding.timepickerGroup)
            }

            Mode.CUSTOMIZE -> {
                showTimes(startTime, endTime)
                val formattedStart = TextHelper.formatTime(startTime)
                val formattedEnd = TextHelper.formatTime(endTime)
                binding.statusText.text = getString(
                    R.string.sound_from_notifications_will_turn_off,
                    formattedStart,
                    formattedEnd
                )
                ViewUtils.show(binding.timepickerGroup)
            }
        }

        if (save) {
            // Off is stored as empty text. The value is fixed here and captured by the delayed
            // action, so a later change has to schedule its own save.
            val value = if (mode == Mode.OFF) {
                ""
            } else {
                "$startTime:$endTime"
            }

            // restart the delayed save so only the last change is sent
            pendingAction?.cancel()
            pendingAction = null
            // A customized window that is still all midnight would be saved as always on, so
            // nothing is saved until a time is picked.
            if (mode == Mode.CUSTOMIZE && startTime == defaultTime && endTime == defaultTime) return

            // The earlier pending save was cancelled above, so only the newest value goes out once
            // the 2.0 delay passes.
            pendingAction = DelayedAction(
                Handler(Looper.getMainLooper()),
                2.0,
                false,
                {
                    saveSetting(value)
                }
            )
            pendingAction?.start()
        }
    }

    private fun saveSetting(value: String) {
        // Failures are passed to showSaveError, which shows them through ErrorHandler.
        ErrorHandler.getSettingsUpdater().updateNumberSetting(
            this,
            myNumber,
            PhonerField.DO_NOT_DISTURB,
            value,
            { result ->
                onSaveSuccess(result)
            },
            { error ->
                showSaveError(error)
            }
        )
    }

    private fun showSaveError(error: PhonerError) {
        ErrorHandler.showError(this, error)
    }

    private fun showTimePicker(timeSetting: TimeSetting) {
        // Opens the picker at the time being edited. Text that does not split into two parts opens
        // it at 00:00.
        val existing = (if (timeSetting == TimeSetting.START) startTime else endTime).split(":")

        var hour = 0
        var minute = 0

        if (existing.size == 2) {
            hour = existing[0].toInt()
            minute = existing[1].toInt()
        }

        // The dial shows a 12-hour clock, but setHour and hour work in 0 to 23, which matches the
        // stored form.
        val picker = MaterialTimePicker.Builder()
            .setTimeFormat(TimeFormat.CLOCK_12H)
            .setHour(hour)
            .setMinute(minute)
            .build()

        picker.addOnPositiveButtonClickListener { onTimeSelected(picker, timeSetting, it) }
        picker.show(supportFragmentManager, "timepickerDialog")
    }

    private fun onTimeSelected(
        picker: MaterialTimePicker,
        timeSetting: TimeSetting,
        view: View
    ) {
        // Pads both fields to two digits so the text keeps the HH:mm shape; hour 7 and minute 5
        // become "07:05".
        val hour = if (picker.hour < 10) "0${picker.hour}" else "${picker.hour}"
        val minute = picker.minute
        val minuteStr = if (minute < 10) "0$minute" else "$minute"
        val time = "$hour:$minuteStr"

        if (timeSetting == TimeSetting.START) {
            startTime = time
        } else {
            endTime = time
        }

        // Picking midnight for both ends turns the window into the all-the-time mode rather than a
        // custom one.
        if (startTime == defaultTime && endTime == defaultTime) {
            setMode(Mode.ALWAYS, true)
        } else {
            setMode(Mode.CUSTOMIZE, true)
        }
    }

    override fun onBackPressed() {
        // flush a pending save before leaving
        pendingAction?.run()
        pendingAction?.cancel()
        pendingAction = null
        super.onBackPressed()
        applyBackTransition()
    }

    private fun onSaveSuccess(result: PhonerObject) {
    }

}

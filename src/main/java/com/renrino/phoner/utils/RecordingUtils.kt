package com.renrino.phoner.utils

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The colour key of a screen that belongs to no number. */
fun defaultColorKey(): String = "default"

/** Milliseconds as "m:ss". */
fun formatTime(millis: Int): String = String.format(Locale.US, "%d:%02d", millis / 60000, millis / 1000 % 60)

/** The time left of a duration in seconds after elapsed seconds, as "m:ss". */
fun formatTimeRange(durationSeconds: Int, elapsedSeconds: Int): String = formatTime((durationSeconds - elapsedSeconds) * 1000)

/** A time as "yyyyMMdd_HHmmss", for file names. */
fun formatTimestamp(millis: Long): String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date(millis))

/** Whether the result of a save (see FileUtils.saveToDownloads) is an error text rather than success. */
fun isErrorPath(result: String): Boolean = result.isNotEmpty()

fun showErrorMessage(context: Context, messageId: Int, onDismiss: Runnable? = null) {
    DialogUtils.showMessage(context, messageId, onDismiss)
}

/** Shows the outcome of a save. */
fun showSavedPath(context: Context, text: String, onDismiss: Runnable?) {
    DialogUtils.showInfoDialog(context, text, onDismiss, context.getString(com.renrino.phoner.R.string.ok))
}

/** Asks whether to save to the device; onSave runs on yes. */
fun showSaveToDeviceDialog(context: Context, messageId: Int, onSave: Runnable, onCancel: Runnable?) {
    DialogUtils.showDialog(context, null, null, context.getString(messageId), null, onCancel, onSave,
        context.getString(com.renrino.phoner.R.string.cancel), context.getString(com.renrino.phoner.R.string.save))
}

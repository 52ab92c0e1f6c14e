package com.renrino.phoner.utils

import android.app.Activity
import android.content.DialogInterface
import android.widget.EditText
import com.renrino.phoner.R
import androidx.appcompat.app.AlertDialog

/** Dialogs that ask the user to confirm or to type a value. */
object DialogHelper {
    @JvmStatic
    fun showConfirmDialog(activity: Activity, message: String, onConfirm: Runnable, onCancel: Runnable) {
        DialogUtils.showConfirmationDialog(activity, message, onConfirm, onCancel)
    }

    /** A one-line text input (android.R.id.edit) starting with initial; OK hands the text to onOk. */
    @JvmStatic
    fun showInputDialog(activity: Activity, title: String, hint: String, onOk: (String) -> Unit,
                        onCancel: DialogInterface.OnClickListener, multiline: Boolean, initial: String) {
        val input = EditText(activity)
        input.id = android.R.id.edit
        input.hint = hint
        input.isSingleLine = !multiline
        input.setText(initial)
        AlertDialog.Builder(activity).setTitle(title).setView(input)
            .setPositiveButton(R.string.ok) { _, _ -> onOk(input.text.toString()) }
            .setNegativeButton(R.string.cancel, onCancel)
            .setCancelable(false)
            .show()
    }
}

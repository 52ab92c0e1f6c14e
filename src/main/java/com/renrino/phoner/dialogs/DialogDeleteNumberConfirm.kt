/*
 * Confirms and then runs one of two server actions on a number, chosen by the mode extra.
 * newIntent stores the mode by its enum name, and onCreate compares the extra with that name. The
 * dialog's message, the positive button's label and the API call all follow from that comparison.
 * On success the activity sets RESULT_OK and finishes; on failure it shows the error dialog and
 * finishes once that closes.
 */
package com.renrino.phoner.dialogs

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.renrino.phoner.R
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phonerengine.api.PhonerClient

/** Asks to deactivate a number, or to delete a deactivated one, then does it on the server; RESULT_OK when done. */
class DialogDeleteNumberConfirm : AppCompatActivity() {
    enum class Mode { CLEAN, DEACTIVATE }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val number = intent.getStringExtra(NUMBER) ?: ""
        // A missing or unrecognised mode string counts as CLEAN, so in that case the dialog offers
        // to delete.
        val deactivate = intent.getStringExtra(MODE) == Mode.DEACTIVATE.name
        AlertDialog.Builder(this)
            .setMessage(if (deactivate) R.string.deactivate_number_confirm else R.string.delete_number_confirm)
            .setNegativeButton(R.string.cancel) { _, _ -> finish() }
            .setPositiveButton(if (deactivate) R.string.deactivate_this_number else R.string.delete) { _, _ ->
                val numbers = PhonerClient.numbers()
                // One success handler serves both calls. It takes Any so it fits whichever reply
                // type each call passes, and it ignores that reply.
                val done = { _: Any -> setResult(RESULT_OK); finish() }
                if (deactivate) numbers.deactivateNumber(this, number, done, { ErrorHandler.showErrorDialog(this, null, it) { finish() } })
                else numbers.deleteNumber(this, number, done, { ErrorHandler.showErrorDialog(this, null, it) { finish() } })
            }
            .setOnCancelListener { finish() }
            .show()
    }

    companion object {
        private const val NUMBER = "number"
        private const val MODE = "mode"

        @JvmStatic
        fun newIntent(context: Context, number: String, mode: Mode): Intent =
            Intent(context, DialogDeleteNumberConfirm::class.java).putExtra(NUMBER, number).putExtra(MODE, mode.name)
    }
}

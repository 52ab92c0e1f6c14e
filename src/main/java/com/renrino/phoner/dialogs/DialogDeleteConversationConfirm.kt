/*
 * An activity with no layout of its own that only shows an alert dialog. createIntent stores both
 * numbers as extras, and onCreate reads them back. Confirming calls the conversation API. On
 * success the activity sets RESULT_OK and finishes; on failure it shows the error dialog and
 * finishes once that closes. Cancel, back or an outside touch also finish it, without setting a
 * result.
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

/** Asks to delete a whole conversation, then deletes it on the server; RESULT_OK when it is gone. */
class DialogDeleteConversationConfirm : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string rather than null, and the delete request is
        // still sent with it.
        val myNumber = intent.getStringExtra(MY_NUMBER) ?: ""
        val otherNumber = intent.getStringExtra(OTHER_NUMBER) ?: ""
        AlertDialog.Builder(this)
            .setMessage(R.string.delete_conversation_confirm)
            .setNegativeButton(R.string.cancel) { _, _ -> finish() }
            .setPositiveButton(R.string.delete) { _, _ ->
                PhonerClient.conversations().deleteConversation(this, myNumber, otherNumber, {
                    setResult(RESULT_OK)
                    finish()
                }, { ErrorHandler.showErrorDialog(this, null, it) { finish() } })
            }
            .setOnCancelListener { finish() }
            .show()
    }

    companion object {
        private const val MY_NUMBER = "myNumber"
        private const val OTHER_NUMBER = "otherNumber"

        @JvmStatic
        fun createIntent(context: Context, myNumber: String, otherNumber: String): Intent =
            Intent(context, DialogDeleteConversationConfirm::class.java).putExtra(MY_NUMBER, myNumber).putExtra(OTHER_NUMBER, otherNumber)
    }
}

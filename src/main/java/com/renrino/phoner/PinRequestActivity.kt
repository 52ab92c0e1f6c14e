/*
 * Shows a login PIN. On creation it logs a screen event, shows a spinner and asks PhonerClient for
 * a PIN. On success it displays the PIN with long-press copying; on failure it hides the spinner
 * and passes the error to ErrorHandler.
 */
package com.renrino.phoner

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.databinding.PinRequestBinding
import com.renrino.phonerengine.api.PhonerClient
import com.renrino.phonerengine.PhonerError

class PinRequestActivity : BaseActivity3() {
    private lateinit var binding: PinRequestBinding

    /**
     * Shown once requestPin succeeds. A long press on the PIN copies it.
     */
    private fun showPin(pin: String) {
        binding.progressBar.visibility = View.GONE
        binding.pinText.text = pin
        binding.pinText.setOnLongClickListener { copyPinToClipboard(pin, it) }
    }

    /**
     * Uses the copied-text string both as the clip label and as the toast. Returning true consumes
     * the long press.
     */
    private fun copyPinToClipboard(
        pin: String,
        view: View
    ): Boolean {
        val clip = ClipData.newPlainText(getString(R.string.text_copied), pin)
        (this.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(clip)
        Toast.makeText(this, getString(R.string.text_copied), Toast.LENGTH_SHORT).show()
        return true
    }

    private fun showError(error: PhonerError) {
        binding.progressBar.visibility = View.GONE
        ErrorHandler.showError(this, error)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        applyBackTransition()
    }

    override fun getLayoutResId(): Int {
        return R.layout.pin_request
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Bound to innerView only after super.onCreate has run, and before any other code reads
        // binding.
        binding = PinRequestBinding.bind(innerView)
        setTitle(R.string.title_pin_request)
        Analytics.logEvent("GenerateLoginPINShown", null)
        // The spinner stays visible until requestPin invokes either callback.
        binding.progressBar.visibility = View.VISIBLE
        // Both callbacks are method references on this activity, and each one hides the spinner
        // before showing its result.
        PhonerClient.getInstance().requestPin(this, onSuccess = ::showPin, onFail = ::showError)
    }
}

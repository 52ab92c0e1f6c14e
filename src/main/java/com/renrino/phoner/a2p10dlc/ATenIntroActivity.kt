/*
 * Shows an intro screen whose buttons depend on the firstTime extra set by createIntent. On a
 * first showing it offers dismiss and blocks back; on later showings it offers back. Continue
 * opens the form screen, and a RESULT_OK from that screen closes this one too.
 */
package com.renrino.phoner.a2p10dlc

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts
import com.renrino.phoner.BaseActivity
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.databinding.ActivityATenIntroBinding
import com.renrino.phonerengine.setVisible

open class ATenIntroActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun createIntent(packageContext: Context, firstTime: Boolean): Intent =
            Intent(packageContext, ATenIntroActivity::class.java).apply {
                putExtra("firstTime", firstTime)
            }
    }

    private val firstTime by lazy { intent.getBooleanExtra("firstTime", false) }

    protected lateinit var binding: ActivityATenIntroBinding

    /**
     * Registered as a property initializer so that it exists before the activity starts, as the
     * Activity Result API requires. Any result other than RESULT_OK leaves the intro open.
     */
    val formLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            finish()
        }
    }

    // Back navigation is blocked while the intro is shown for the first time
    override fun onBackPressed() {
        if (firstTime) return
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityATenIntroBinding.inflate(layoutInflater).also {
            setContentView(it.root)
        }

        binding.backButton.setVisible(!firstTime)
        binding.dismissButton.setVisible(firstTime)

        binding.backButton.setOnClickListener {
            onBackPressed()
        }

        binding.dismissButton.setOnClickListener {
            // Only the dismiss path records the intro as seen; finishing after a successful form
            // does not call markIntroSeen here.
            AccountManager.getInstance().markIntroSeen()
            finish()
        }

        binding.continueButton.setOnClickListener {
            formLauncher.launch(ATenFormActivity.Launcher.createIntent(this))
        }
    }
}

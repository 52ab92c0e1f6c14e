/*
 * Runs phone-number verification in two pager steps: phone entry first, then a 4-digit code. The
 * launch mode is read from the "numberVerify" extra that the companion factories set. It picks the
 * title, the server call used to check the code, and what result is returned. The entry fragment
 * reports the prefix and number through listener callbacks, which are stored here and mirrored
 * into the view model. onVerifyRequested validates the number with libphonenumber, moves to the
 * code page and asks the server to send a code, and onOtpEntered then checks that code.
 */
package com.renrino.phoner.number_verification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.renrino.phoner.Analytics
import com.renrino.phoner.BaseActivity2
import com.renrino.phoner.BaseActivity3
import com.renrino.phoner.R
import com.renrino.phoner.databinding.NumberVerificationBinding
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.number_verification.NumberVerificationActivity.VerifyMode.ATENDLC
import com.renrino.phoner.number_verification.NumberVerificationActivity.VerifyMode.REWARD
import com.renrino.phoner.number_verification.NumberVerificationActivity.VerifyMode.VERIFY_NUMBER_FREE_NUMBER
import com.renrino.phoner.number_verification.NumberVerificationActivity.VerifyMode.VERIFY_NUMBER_SUBS
import com.renrino.phoner.utils.DialogUtils
import com.renrino.phoner.utils.PhoneFormatter
import com.renrino.phonerengine.AddressType
import com.renrino.phonerengine.api.PhonerClient
import com.google.i18n.phonenumbers.NumberParseException
import com.google.i18n.phonenumbers.PhoneNumberUtil

class NumberVerificationActivity : BaseActivity3(), PhoneEntryFragment.PhoneEntryListener,
    OtpEntryFragment.OtpListener {
    // region States
    private var attemptCount = 0
    /**
     * Trimmed national part as typed; it is joined after countryPrefix to build fullNumber.
     */
    private var phoneNumber: String = ""
    /**
     * Trimmed calling-code text. onVerifyRequested reads it as an integer country code, so text
     * that is not a plain integer falls back to 0 and is rejected as invalid.
     */
    private var countryPrefix: String = ""
    /**
     * The concatenation of countryPrefix and phoneNumber. It is written during parsing in
     * onVerifyRequested, before validity is known, and call-forward and ATENDLC modes return it as
     * the "number" extra.
     */
    private var fullNumber: String = ""
    // endregion

    // region Views
    private lateinit var binding: NumberVerificationBinding
    // endregion

    // region Fields
    private val hideSeeOtherOptions: Boolean by lazy {
        // Forwarded to the phone-entry fragment; only createFreeNumberIntent sets it.
        intent.getBooleanExtra("hideSeeOtherOptions", false)
    }

    /**
     * A missing extra defaults to VERIFY_NUMBER_SUBS. An extra that names no constant makes
     * valueOf throw IllegalArgumentException on first access, which happens in onCreate.
     */
    private val verifyMode: VerifyMode by lazy {
        (intent.getStringExtra("numberVerify") ?: VERIFY_NUMBER_SUBS.name).let { VerifyMode.valueOf(it) }
    }

    /**
     * True only for intents built by createRewardIntent or createFreeNumberIntent. It makes the
     * verifyNumberOtp success path refresh the user before finishing.
     */
    private val updateBeforeFinish: Boolean by lazy {
        intent.getBooleanExtra("updateBeforeFinish", false)
    }

    private val viewModel: NumberVerificationViewModel by viewModels()
    // endregion

    // region Companion
    companion object {
        // Each factory stores the mode name. The theme extra is added only when nonzero, so 0
        // means no theme extra is sent.
        fun createCallForwardNumberIntent(packageContext: Context, theme: Int = 0): Intent {
            return Intent(packageContext, NumberVerificationActivity::class.java).apply {
                putExtra("numberVerify", VerifyMode.CALL_FORWARD_NUMBER.name)
                if (theme != 0)
                    putExtra("theme", theme)
            }
        }
        fun createCallForwardUserIntent(packageContext: Context, theme: Int = 0): Intent {
            return Intent(packageContext, NumberVerificationActivity::class.java).apply {
                putExtra("numberVerify", VerifyMode.CALL_FORWARD_USER.name)
                if (theme != 0)
                    putExtra("theme", theme)
            }
        }
        fun createAtenDlcIntent(packageContext: Context, theme: Int = 0): Intent {
            return Intent(packageContext, NumberVerificationActivity::class.java).apply {
                putExtra("numberVerify", ATENDLC.name)
                if (theme != 0)
                    putExtra("theme", theme)
            }
        }
        // @JvmStatic and @JvmOverloads let Java callers call this statically and omit the trailing
        // defaulted arguments.
        @JvmStatic
        @JvmOverloads
        fun createRewardIntent(packageContext: Context, theme: Int = 0): Intent {
            return Intent(packageContext, NumberVerificationActivity::class.java).apply {
                putExtra("numberVerify", REWARD.name)
                putExtra("updateBeforeFinish", true)
                if (theme != 0)
                    putExtra("theme", theme)
            }
        }
        @JvmStatic
        @JvmOverloads
        fun createFreeNumberIntent(packageContext: Context, hideSeeOtherOptions: Boolean = false, theme: Int = 0): Intent {
            return Intent(packageContext, NumberVerificationActivity::class.java).apply {
                putExtra("numberVerify", VERIFY_NUMBER_FREE_NUMBER.name)
                putExtra("hideSeeOtherOptions", hideSeeOtherOptions)
                putExtra("updateBeforeFinish", true)
                if (theme != 0)
                    putExtra("theme", theme)
            }
        }
        fun createSubsIntent(packageContext: Context, theme: Int = 0): Intent {
            return Intent(packageContext, NumberVerificationActivity::class.java).apply {
                putExtra("numberVerify", VERIFY_NUMBER_SUBS.name)
                if (theme != 0)
                    putExtra("theme", theme)
            }
        }
    }
    // endregion

    // region Results
    override fun onFinishedWithResult() {
        // Custom result code read by the caller
        setResult(21014)
        finish()
    }
    // endregion

    // region Events
    override fun onPhoneNumberChanged(phoneNumber: String) {
        // The trimmed value is kept for building fullNumber and also mirrored into the view model.
        this.phoneNumber = phoneNumber.trim()
        viewModel.setPhoneNumber(this.phoneNumber)
    }

    /**
     * A code whose length is not 4 is ignored: no progress dialog, no server call, and onFail is
     * not run. Every branch dismisses the progress dialog before it finishes, or before it shows
     * the error and runs onFail.
     */
    override fun onOtpEntered(otp: String, onFail: Runnable) {
        if (otp.length == 4) {
            val dialog = DialogUtils.showProgress(this)
            val eventNameSuffix = viewModel.eventSuffix(verifyMode)
            Analytics.logEvent(analytics, "SKEngageVerifyOTP$eventNameSuffix")
            when(verifyMode) {
                VERIFY_NUMBER_SUBS, VERIFY_NUMBER_FREE_NUMBER, REWARD -> {
                    PhonerClient.numbers().verifyNumberOtp(this, otp, {
                        Analytics.logEvent(analytics, "SKEngageVrfyOTPSuccess$eventNameSuffix")
                        // Shared completion, so the refresh path and the direct path finish in the
                        // same way.
                        val onFinish = {
                            dialog.dismiss()
                            setResult(RESULT_OK)
                            finish()
                            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                        }
                        when(updateBeforeFinish) {
                            // Both refresh callbacks call onFinish, so a failed refresh still
                            // finishes with RESULT_OK.
                            true -> PhonerClient.users().refreshUser(null, { onFinish() }, { onFinish() })
                            else -> onFinish()
                        }
                    }, {
                        Analytics.logEvent(analytics, "SKEngageVrfyOTPFailed$eventNameSuffix")
                        dialog.dismiss()
                        ErrorHandler.showError(this, it)
                        onFail.run()
                    })
                }

                // Call-forward modes use a separate verification call and hand the entered number
                // back to the caller.
                VerifyMode.CALL_FORWARD_USER, VerifyMode.CALL_FORWARD_NUMBER -> {
                    PhonerClient.numbers().verifyCallForwardOtp(this, otp, {
                        Analytics.logEvent(analytics, "SKEngageVrfyOTPSuccess$eventNameSuffix")
                        dialog.dismiss()
                        val intent = Intent()
                        intent.putExtra("number", fullNumber)
                        setResult(RESULT_OK, intent)
                        finish()
                        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                    }, {
                        Analytics.logEvent(analytics, "SKEngageVrfyOTPFailed$eventNameSuffix")
                        dialog.dismiss()
                        ErrorHandler.showError(this, it)
                        onFail.run()
                    })
                }

                // Unlike the other branches, this one logs no success or failure analytics events,
                // and it refreshes the user before finishing whatever updateBeforeFinish holds.
                VerifyMode.ATENDLC -> {
                    PhonerClient.numbers().verifyAtenDlcOtp(this, otp, {
                        val onFinish = {
                            dialog.dismiss()
                            val intent = Intent()
                            intent.putExtra("number", fullNumber)
                            setResult(RESULT_OK, intent)
                            finish()
                            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
                        }
                        PhonerClient.users().refreshUser(this, { onFinish() }, { onFinish() })
                    }, {
                        dialog.dismiss()
                        ErrorHandler.showError(this, it)
                        onFail.run()
                    })
                }
            }
        }
    }

    /**
     * Stored trimmed and mirrored into the view model; onVerifyRequested reads the stored copy.
     */
    override fun onCountryPrefixChanged(countryPrefix: String) {
        this.countryPrefix = countryPrefix.trim()
        viewModel.setCountryPrefix(this.countryPrefix)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // The reverse slide animation follows the default back handling; the OTP success paths use
        // the same animation pair.
        overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = NumberVerificationBinding.bind(innerView)
        binding.viewPager.apply {
            adapter = PagerAdapter(this@NumberVerificationActivity)
            // With swiping disabled, the code page is reached only through setCurrentItem in
            // onVerifyRequested.
            isUserInputEnabled = false
        }
        // Both call-forward modes share one title. REWARD, ATENDLC and VERIFY_NUMBER_SUBS fall
        // through to the generic title.
        when(verifyMode) {
            VerifyMode.CALL_FORWARD_NUMBER -> setTitle(R.string.call_forwarding)
            VerifyMode.CALL_FORWARD_USER -> setTitle(R.string.call_forwarding)
            VERIFY_NUMBER_FREE_NUMBER -> setTitle(R.string.verify_for_free_number)
            else -> setTitle(R.string.verify_phone_number)
        }
    }

    /**
     * Any rejected input, including a NumberParseException, shows the invalid_number message and
     * leaves the pager on the entry page.
     */
    override fun onVerifyRequested() {
        val invalid = Runnable { DialogUtils.showMessage(this, R.string.invalid_number, null) }
        try {
            val phoneNumberUtil = PhoneNumberUtil.getInstance()
            val number = phoneNumberUtil.apply {
                // Result unused: the prefix is parsed as entered
                countryPrefix.replace("+", "0")
                // getRegionCodeForCountryCode returns "ZZ" for an unknown calling code. Because
                // apply's lambda is inline, this return exits onVerifyRequested itself, before
                // parse runs.
                if (getRegionCodeForCountryCode(countryPrefix.toIntOrNull() ?: 0) == "ZZ") {
                    invalid.run()
                    return
                }
            }.parse(
                (countryPrefix + phoneNumber).also { fullNumber = it }, PhoneFormatter.getDefaultRegion()
            )
            if (phoneNumberUtil.isValidNumber(number)) {
                // attemptCount starts at 0. The first valid request makes it 1, moves the pager to
                // page 1 and sends the request. A second valid request makes it 2 and does
                // nothing, so a code is requested at most once per activity instance.
                if (++attemptCount < 2) {
                    binding.viewPager.setCurrentItem(attemptCount, true)
                    val eventNameEnding = viewModel.eventSuffix(verifyMode)
                    Analytics.logEvent(analytics, "VerifyNumber$eventNameEnding")
                    // Only the modes later checked through verifyNumberOtp allow a subscription
                    // purchase during the request.
                    val isSubPurchaseAllowed = verifyMode == VERIFY_NUMBER_SUBS
                            || verifyMode == VERIFY_NUMBER_FREE_NUMBER
                            || verifyMode == REWARD
                    // The pager has already moved, so success needs no action here. On error, the
                    // dialog's callback runs goBack.
                    PhonerClient.users().requestNumberVerification(
                        activity = this@NumberVerificationActivity,
                        contact = AddressType.ENDPOINT.prefix + fullNumber,
                        isSubPurchaseAllowed = isSubPurchaseAllowed,
                        skDetails = null,
                        onResult = {
                        }, onError = {
                            Analytics.logEvent(analytics, "VerifyNumberFailed$eventNameEnding")
                            ErrorHandler.showErrorDialog(this@NumberVerificationActivity, null, it) {
                                // Goes through onBackPressed, so the slide-out transition plays as
                                // well.
                                goBack()
                            }
                        }
                    )
                }
            } else {
                invalid.run()
            }
        } catch (e: NumberParseException) {
            invalid.run()
        }
    }

    private fun goBack() {
        onBackPressed()
    }
    // endregion

    // region Helpers
    private inner class PagerAdapter(fa: BaseActivity2) : FragmentStateAdapter(fa) {
        /**
         * Page 0 is phone entry and page 1 is code entry; attemptCount doubles as the page index.
         */
        override fun getItemCount(): Int = 2

        override fun createFragment(position: Int): Fragment {
            // The else branch is not reached while getItemCount returns 2.
            return when (position) {
                0 -> PhoneEntryFragment.newInstance(verifyMode, hideSeeOtherOptions)
                1 -> OtpEntryFragment.newInstance()
                else -> PhoneEntryFragment.newInstance(verifyMode, hideSeeOtherOptions)
            }
        }
    }

    /**
     * Constant names travel in the "numberVerify" extra and are read back with valueOf, so
     * renaming a constant changes the string every intent must carry.
     */
    enum class VerifyMode {
        VERIFY_NUMBER_SUBS,
        CALL_FORWARD_USER,
        CALL_FORWARD_NUMBER,
        VERIFY_NUMBER_FREE_NUMBER,
        REWARD,
        ATENDLC
    }
    // endregion

    override fun getLayoutResId(): Int = R.layout.number_verification
}

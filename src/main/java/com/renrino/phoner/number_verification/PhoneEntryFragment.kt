/*
 * Collects the country prefix and the number to verify. Every edit and button tap is passed on to
 * the host activity, which must implement PhoneEntryListener. The text watchers are attached
 * before the prefix is prefilled, so the activity receives the default prefix at once. The verify
 * mode and the hide-options flag arrive as arguments.
 */
package com.renrino.phoner.number_verification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.renrino.phoner.databinding.PhoneEntryBinding
import com.renrino.phoner.utils.PhoneFormatter

/** The first page of the verification: the country code and the number to verify. */
class PhoneEntryFragment : Fragment() {
    interface PhoneEntryListener {
        fun onPhoneNumberChanged(phoneNumber: String)
        fun onCountryPrefixChanged(countryPrefix: String)
        fun onVerifyRequested()
        /** The user chose another way than verifying a number. */
        fun onFinishedWithResult()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = PhoneEntryBinding.inflate(inflater, container, false)
        // The cast throws ClassCastException when the host activity does not implement the
        // listener.
        val listener = requireActivity() as PhoneEntryListener
        binding.countryPrefixInput.doAfterTextChanged { listener.onCountryPrefixChanged(it.toString()) }
        binding.phoneNumberInput.doAfterTextChanged { listener.onPhoneNumberChanged(it.toString()) }
        // Prefills the dialing code of PhoneFormatter's default region, for example "+1" for "US".
        // This runs after the watcher is attached, so onCountryPrefixChanged receives it.
        binding.countryPrefixInput.setText("+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(PhoneFormatter.getDefaultRegion()))
        binding.verifyButton.setOnClickListener { listener.onVerifyRequested() }
        // requireArguments throws when the fragment was created without newInstance.
        binding.otherOptionsButton.visibility = if (requireArguments().getBoolean(HIDE_OTHER_OPTIONS)) View.GONE else View.VISIBLE
        binding.otherOptionsButton.setOnClickListener { listener.onFinishedWithResult() }
        return binding.root
    }

    companion object {
        private const val HIDE_OTHER_OPTIONS = "hideSeeOtherOptions"

        fun newInstance(verifyMode: NumberVerificationActivity.VerifyMode, hideSeeOtherOptions: Boolean) =
            PhoneEntryFragment().apply {
                arguments = Bundle().apply {
                    putString("numberVerify", verifyMode.name)
                    putBoolean(HIDE_OTHER_OPTIONS, hideSeeOtherOptions)
                }
            }
    }
}

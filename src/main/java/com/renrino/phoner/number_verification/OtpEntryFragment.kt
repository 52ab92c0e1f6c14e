package com.renrino.phoner.number_verification

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import com.renrino.phoner.databinding.OtpEntryBinding

/** The second page of the verification: the code that the server sent by SMS. */
class OtpEntryFragment : Fragment() {
    interface OtpListener {
        /** A whole code was typed; onFail runs when it is refused. */
        fun onOtpEntered(otp: String, onFail: Runnable)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = OtpEntryBinding.inflate(inflater, container, false)
        val listener = requireActivity() as OtpListener
        binding.otpInput.doAfterTextChanged { text ->
            listener.onOtpEntered(text.toString(), Runnable { binding.otpInput.text.clear() })
        }
        return binding.root
    }

    companion object {
        fun newInstance() = OtpEntryFragment()
    }
}

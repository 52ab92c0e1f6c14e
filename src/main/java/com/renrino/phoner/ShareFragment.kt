/*
 * Shows a share message that names the app, plus a button that forwards taps to the hosting
 * context. The host must implement ShareFragmentInteractionListener: onAttach stores it or throws,
 * and onDetach clears it. The view is inflated in onCreateView through a view binding.
 */
package com.renrino.phoner

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.renrino.phoner.databinding.ShareFragmentBinding

class ShareFragment : Fragment() {

    interface ShareFragmentInteractionListener {
        fun onShare()
    }

    private var _listener: ShareFragmentInteractionListener? = null
    private var _binding: ShareFragmentBinding? = null
    /**
     * Throws if read before onCreateView has run.
     */
    private val binding get() = _binding!!
    /**
     * Throws if read before onAttach or after onDetach.
     */
    private val listener get() = _listener!!

    private fun onShareButtonClicked(view: View) {
        listener.onShare()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Failing at attach surfaces a host without the interface immediately, instead of on the
        // first tap.
        if (context is ShareFragmentInteractionListener) _listener =
            context else throw RuntimeException("$context must implement ShareFragmentInteractionListener!")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        _binding = ShareFragmentBinding.inflate(inflater, container, false)

        binding.shareButton.setOnClickListener(::onShareButtonClicked)
        // The app name is passed as the message string's format argument.
        binding.messageText.text = getString(
            R.string.share_app_to_help_friend_get_free_number,
            getString(R.string.app_name)
        )
        return binding.root
    }

    override fun onDetach() {
        super.onDetach()
        _listener = null
    }
}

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

    private var listener: ShareFragmentInteractionListener? = null
    private var binding: ShareFragmentBinding? = null
    /**
     * Throws if used before onCreateView sets binding.
     */
    private val mBinding get() = binding!!
    /**
     * Throws if used after onDetach clears listener.
     */
    private val mListener get() = listener!!

    private fun onShareButtonClicked(view: View) {
        mListener.onShare()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the listener. Attaching to any other context fails
        // immediately.
        if (context is ShareFragmentInteractionListener) listener =
            context else throw RuntimeException("$context must implement ShareFragmentInteractionListener!")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = ShareFragmentBinding.inflate(inflater, container, false)

        mBinding.shareButton.setOnClickListener(::onShareButtonClicked)
        mBinding.messageText.text = getString(
            R.string.share_app_to_help_friend_get_free_number,
            getString(R.string.app_name)
        )
        return mBinding.root
    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so the fragment no longer holds the detached host.
        listener = null
    }
}

/*
 * Shared home-screen base that requires its host activity to implement
 * HomeFragmentInteractionListener. It subscribes to three engine data keys from onAttach until
 * onDetach, and owns the view binding from onCreateView until onDestroyView. onCreateView creates
 * the binding, then calls the subclass hooks and sets up the notification and aten banners.
 * onResume and data events refresh these later. getBinding asserts non-null, so it may only be
 * used while the view exists, and peekBinding is the nullable check.
 */
package com.renrino.phoner

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.app.NotificationManagerCompat
import com.renrino.phoner.databinding.HomeFragmentBinding
import com.renrino.phoner.account.AccountManager
import com.renrino.phonerengine.DataListener
import com.renrino.phonerengine.PhonerEngine
import com.renrino.phonerengine.ViewUtils

abstract class HomeFragmentBase : OverlayInstructionFragment(), DataListener {

    /**
     * Set in onAttach and cleared in onDetach. getListener asserts non-null, so click handlers
     * work only while the fragment is attached.
     */
    private var listener: HomeFragmentInteractionListener? = null

    private var _binding: HomeFragmentBinding? = null

    /**
     * Starts as true, and subclasses may overwrite it during bindViewState.
     */
    protected var isStatsEnabled: Boolean = true

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Fails at attach time when the host activity does not implement the listener, rather than
        // at the first click.
        if (context !is HomeFragmentInteractionListener) {
            throw RuntimeException("$context must implement HomeFragmentInteractionListener!")
        }

        this.listener = context
        // These subscriptions last until onDetach, longer than the view, so callbacks can arrive
        // while _binding is null.
        PhonerEngine.getInstance().events.subscribe("userInfo", this)
        PhonerEngine.getInstance().events.subscribe("extendedUserInfo", this)
        PhonerEngine.getInstance().events.subscribe("pools", this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        this.prepareBinding()

        this._binding = HomeFragmentBinding.inflate(inflater, container, false)

        // The binding must be assigned before these calls, because each of them reaches the views
        // through getBinding().
        setupClickListeners()
        initNotificationButton()
        initAtenButton()
        bindViewState()

        runPendingRunnables()
        return getBinding().root
    }

    abstract fun setupClickListeners()

    abstract fun bindViewState()

    private fun updateAtenVisibility() {
        // Data callbacks can arrive after onDestroyView, while the binding is null.
        if (peekBinding() == null) return
        val visible = AccountManager.getInstance().requiresA2pRegistration()
        ViewUtils.setVisible(getBinding().atenLayout, visible)
    }

    private fun updateNotificationVisibility() {
        // The banner is shown only while notifications are disabled, so enabling them in settings
        // hides it at the next onResume.
        val visible =
            !NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()
        ViewUtils.setVisible(getBinding().notificationLayout, visible)
    }

    private fun initAtenButton() {
        updateAtenVisibility()

        getBinding().atenButton.setOnClickListener { v: View? ->
            onAtenButtonClicked(
                v
            )
        }
    }

    private fun onAtenButtonClicked(v: View?) {
        getListener().onAtenPressed()
    }

    private fun initNotificationButton() {
        updateNotificationVisibility()

        getBinding().enableNotificationsButton.setOnClickListener { v: View? ->
            onEnableNotificationsClicked(
                v
            )
        }
    }


    private fun onEnableNotificationsClicked(v: View?) {
        getListener().onNotificationsPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cleared after super, while the fragment and its event subscriptions remain alive.
        this._binding = null
    }


    override fun onDetach() {
        super.onDetach()
        this.listener = null
        PhonerEngine.getInstance().events.unsubscribe("userInfo", this)
        PhonerEngine.getInstance().events.unsubscribe("extendedUserInfo", this)
        PhonerEngine.getInstance().events.unsubscribe("pools", this)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)

        // Logs only when the fragment becomes visible, not when it is hidden.
        if (!hidden) {
            Analytics.logEvent("HomePageShown", null)
        }
    }

    protected open fun setProgressVisibility(visibility: Int) {
        // Does nothing when the binding is null.
        peekBinding()?.progressView?.visibility = visibility
    }

    override fun onResume() {
        super.onResume()
        updateNotificationVisibility()
        updateAtenVisibility()
    }

    override fun onDataChanged(key: String?, value: Any?) {
        // Null keys and any key other than the three subscribed ones are ignored.
        if (key == null) {
            return
        }

        when (key) {
            "userInfo", "extendedUserInfo", "pools" -> {
                bindViewState()
                updateAtenVisibility()
            }
        }
    }

    protected fun getBinding(): HomeFragmentBinding {
        // Throws NullPointerException if called outside the span from onCreateView to
        // onDestroyView.
        return this._binding!!
    }

    fun peekBinding(): HomeFragmentBinding? {
        return this._binding
    }

    fun isBindingCleared(): Boolean {
        return this._binding == null
    }

    protected fun getListener(): HomeFragmentInteractionListener {
        return this.listener!!
    }

    interface HomeFragmentInteractionListener {
        fun refreshSims()

        fun onAtenPressed()

        fun onPrimaryPressed()

        /**
         * mnc defaults to null, so callers such as HomeFragment may omit it.
         */
        fun onClickGetPremiumNumber(mnc: String? = null)

        fun onRefreshPressed()

        fun onSettingsPressed()

        fun onNotificationsPressed()

        fun onCancelPressed()
    }

}

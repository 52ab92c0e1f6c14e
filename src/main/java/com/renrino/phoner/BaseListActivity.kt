/*
 * Screens built on the history_list layout bind it in onCreate and can poll for data through a
 * main-thread Handler. startAutoRefresh schedules the refresh runnable, which calls requestData
 * and reposts itself, until stopAutoRefresh or onDestroy removes it.
 */
package com.renrino.phoner

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.renrino.phoner.databinding.HistoryListBinding
import com.renrino.phonerengine.ViewUtils

/**
 * A list in two columns under their titles, with a loading bar and an auto-refresh that asks for
 * the data again ([requestData]) every few seconds until stopped.
 */
abstract class BaseListActivity : BaseActivity() {
    lateinit var binding: HistoryListBinding
    private val handler = Handler(Looper.getMainLooper())
    private val refresh = object : Runnable {
        override fun run() {
            requestData()
            // Reposting itself gives one requestData call every REFRESH_MILLIS, so five seconds
            // apart, after the first delay.
            handler.postDelayed(this, REFRESH_MILLIS)
        }
    }

    override fun getLayoutResId() = R.layout.history_list

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // innerView exists here because getLayoutResId is nonzero, which makes the base class
        // inflate it.
        binding = HistoryListBinding.bind(innerView)
    }

    override fun onDestroy() {
        // Stopping first keeps the handler from calling requestData on a destroyed screen.
        stopAutoRefresh()
        super.onDestroy()
    }

    open fun requestData() {
    }

    fun requestTag(): Any = javaClass.simpleName

    open fun isNavigationEnabled() = true

    fun showLoading() = ViewUtils.show(binding.loadingBar)

    fun hideLoading() = ViewUtils.hide(binding.loadingBar)

    fun onRefreshFinished() = hideLoading()

    fun startAutoRefresh() {
        // Removing any pending run first means a repeated start never runs two refresh chains at
        // once.
        handler.removeCallbacks(refresh)
        handler.postDelayed(refresh, REFRESH_MILLIS)
    }

    fun stopAutoRefresh() = handler.removeCallbacks(refresh)

    companion object {
        private const val REFRESH_MILLIS = 5000L
    }
}

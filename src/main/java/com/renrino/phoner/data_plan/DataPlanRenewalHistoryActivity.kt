/*
 * Shows the renewal history of one data plan subscription, whose id arrives as an intent extra.
 * onCreate closes the screen when that id is missing or empty. Otherwise it fetches the history by
 * device id and subscription id, and the reply builds a RenewalAdapter through showRenewals and
 * starts auto refresh. Refresh replies from requestData replace the adapter's entries and stop
 * refreshing once any entry has a status. A failure of either request shows a dialog that finishes
 * the activity.
 */
package com.renrino.phoner.data_plan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils
import com.renrino.phoner.BaseListActivity
import com.renrino.phoner.R
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.utils.BuildUtils
import com.renrino.phonerengine.PhonerError
import com.renrino.phonerengine.PhonerObject
import com.renrino.phonerengine.StringUtils
import com.renrino.phonerengine.ViewUtils
import com.renrino.phonerengine.responses.DataPlanRenewalHistoryResponse
import com.renrino.phonerengine.api.PhonerClient

class DataPlanRenewalHistoryActivity : BaseListActivity() {

    // region APIs
    private fun onHistoryLoaded(response: PhonerObject) {
        hideLoading()
        // The raw PhonerObject is wrapped in DataPlanRenewalHistoryResponse; an empty renewal list
        // leaves the placeholder shown and auto refresh off.
        showRenewals(DataPlanRenewalHistoryResponse(response).renewals)
    }

    private fun onHistoryError(error: PhonerError) {
        hideLoading()
        ErrorHandler.showErrorDialog(this, null, error) { finishAfterHistoryError() }
    }

    private fun finishAfterHistoryError() {
        finish()
    }

    private fun onRenewalsLoaded(response: PhonerObject) {
        onRefreshFinished()
        val historyResponse = DataPlanRenewalHistoryResponse(response)
        // adapter is read without an isInitialized check, so this relies on showRenewals having
        // created it before auto refresh started.
        adapter.setRenewals(historyResponse.renewals)
        adapter.notifyDataSetChanged()
        // Stop refreshing once any renewal carries a status
        if (historyResponse.renewals.any { StringUtils.isNotEmpty(it.status) }) {
            stopAutoRefresh()
        }
    }

    private fun onRenewalsError(error: PhonerError) {
        onRefreshFinished()
        ErrorHandler.showErrorDialog(this, null, error) { finishAfterRenewalsError() }
    }

    private fun finishAfterRenewalsError() {
        finish()
    }
    // endregion

    private val subscriptionId by lazy { intent.getStringExtra(SUBSCRIPTION_ID) ?: "" }
    private lateinit var adapter: RenewalAdapter

    private fun showRenewals(renewals: List<DataPlanRenewalHistoryResponse.RenewalEntry>) {
        if (renewals.isEmpty()) {
            ViewUtils.show(binding.emptyPlaceholder)
            return
        }
        ViewUtils.hide(binding.emptyPlaceholder)
        if (!::adapter.isInitialized) {
            val controller = AnimationUtils.loadLayoutAnimation(
                binding.recyclerView.context,
                R.anim.recyc_view_item_animation
            )
            val listView = binding.recyclerView
            listView.alpha = 1.0f
            listView.layoutAnimation = controller
            listView.startLayoutAnimation()
        }
        // A new adapter replaces any earlier one; the animation above plays only the first time.
        adapter = RenewalAdapter(renewals)
        binding.recyclerView.adapter = adapter
        // Every non-empty load starts auto refresh; only onRenewalsLoaded stops it.
        startAutoRefresh()
    }

    override fun requestData() {
        // Same request as onCreate, but the reply goes to onRenewalsLoaded, which updates the
        // current adapter instead of building a new one.
        PhonerClient.dataPlans().fetchDataPlanHistory(
            this,
            BuildUtils.getDeviceId(contentResolver),
            subscriptionId,
            requestTag(),
            listener = this::onRenewalsLoaded,
            errorListener = this::onRenewalsError
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // subscriptionId falls back to an empty string when the extra is absent, so this one check
        // covers both a missing id and an empty id.
        if (subscriptionId.isEmpty()) {
            finish()
            return
        }
        binding.firstColumnTitle.setText(R.string.purchase_date)
        binding.secondColumnTitle.setText(R.string.detail)
        showLoading()
        PhonerClient.dataPlans().fetchDataPlanHistory(
            this,
            BuildUtils.getDeviceId(contentResolver),
            subscriptionId,
            requestTag(),
            listener = this::onHistoryLoaded,
            errorListener = this::onHistoryError
        )
    }

    override fun isNavigationEnabled(): Boolean {
        return false
    }

    companion object {
        const val SUBSCRIPTION_ID = "subscriptionId"

        fun createIntent(packageContext: Context, subscriptionId: String): Intent {
            return Intent(packageContext, DataPlanRenewalHistoryActivity::class.java).apply {
                putExtra(SUBSCRIPTION_ID, subscriptionId)
            }
        }
    }
}

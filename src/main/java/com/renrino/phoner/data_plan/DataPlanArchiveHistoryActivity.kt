/*
 * Lists the archived data plans of the sim that SimHelper.findSim picks from a getSims response.
 * onCreate first shows plans from AccountManager's cached sims, then requests fresh sims. That
 * reply rebuilds the list through showPlans and starts auto refresh. Each refresh reply from
 * requestData goes to onPlansLoaded, which either updates the adapter in place or stops refreshing
 * once the archive is empty. An error from either request shows a dialog that finishes the
 * activity.
 */
package com.renrino.phoner.data_plan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.animation.AnimationUtils
import com.renrino.phoner.BaseListActivity
import com.renrino.phoner.R
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.helpers.SimHelper
import com.renrino.phoner.account.AccountManager
import com.renrino.phonerengine.api.PhonerClient
import com.renrino.phonerengine.PhonerError
import com.renrino.phonerengine.ViewUtils
import com.renrino.phonerengine.responses.UserGetSimsResponse

class DataPlanArchiveHistoryActivity : BaseListActivity() {
    /**
     * Assigned only in showPlans, which builds a new adapter each time it gets plans;
     * onPlansLoaded reuses it through setPlans.
     */
    private lateinit var adapter: PlanAdapter

    // APIs start

    private fun onSimsLoaded(response: UserGetSimsResponse) {
        hideLoading()
        val sim = SimHelper.findSim(response, contentResolver)
        // Passing reload as true starts auto refresh only when the matched sim has archived plans;
        // a missing sim or an empty list just shows the placeholder.
        showPlans(sim?.archivedPlans?.plans, true)
    }

    private fun onSimsError(error: PhonerError) {
        hideLoading()
        ErrorHandler.showErrorDialog(this, null, error) { finishAfterSimsError() }
    }

    private fun finishAfterSimsError() {
        finish()
    }

    private fun onPlansLoaded(response: UserGetSimsResponse) {
        onRefreshFinished()
        val sim = SimHelper.findSim(response, contentResolver)
        // When no sim matches, the reply is ignored and auto refresh keeps running.
        if (sim != null) {
            val plans = sim.archivedPlans.plans
            if (plans.isEmpty()) {
                // An empty archive stops refreshing but leaves the rows already shown as they
                // were.
                stopAutoRefresh()
            } else {
                adapter.setPlans(plans)
                adapter.notifyDataSetChanged()
            }
        }
    }

    private fun onPlansError(error: PhonerError) {
        onRefreshFinished()
        ErrorHandler.showErrorDialog(this, null, error) { finishAfterPlansError() }
    }

    private fun finishAfterPlansError() {
        finish()
    }

    // APIs end

    private fun showPlans(plans: List<UserGetSimsResponse.Sim.ArchivedPlans.ArchivedPlan>?, reload: Boolean) {
        if (plans.isNullOrEmpty()) {
            ViewUtils.show(binding.emptyPlaceholder)
            return
        }
        ViewUtils.hide(binding.emptyPlaceholder)
        // The layout animation plays only for the first adapter, so later calls swap rows without
        // replaying it.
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
        adapter = PlanAdapter(plans)
        binding.recyclerView.adapter = adapter
        if (reload) {
            startAutoRefresh()
        }
    }

    override fun requestData() {
        // Same getSims request as onCreate, but the reply goes to onPlansLoaded, which updates the
        // existing adapter instead of rebuilding it.
        PhonerClient.dataPlans().getSims(
            this,
            true,
            requestTag(),
            listener = this::onPlansLoaded,
            errorListener = this::onPlansError
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding.firstColumnTitle.setText(R.string.active_dates)
        binding.secondColumnTitle.setText(R.string.plan_name)

        // Cached sims fill the list before the network replies; reload is false, so this alone
        // never starts auto refresh.
        AccountManager.getInstance().cachedSims?.let {
            showPlans(SimHelper.findSim(it, contentResolver)?.archivedPlans?.plans, false)
        }
        showLoading()
        PhonerClient.dataPlans().getSims(
            this,
            true,
            requestTag(),
            listener = this::onSimsLoaded,
            errorListener = this::onSimsError
        )
    }

    override fun isNavigationEnabled(): Boolean {
        return false
    }

    companion object {
        @JvmStatic
        fun createIntent(packageContext: Context): Intent {
            return Intent(packageContext, DataPlanArchiveHistoryActivity::class.java)
        }
    }
}

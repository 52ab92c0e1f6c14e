/*
 * Chooses its mode from the intent. A product extra shows that product with a buy button.
 * Otherwise a plan extra shows the held plan's balance with renew and top-up buttons. With neither
 * extra the screen closes. Each button shows progress and calls the data-plans API. done stores
 * the returned SIMs in SimPlans and sets RESULT_OK with a newPurchase flag, and failed hides the
 * progress and shows the error. The companion builds the intents for both modes with the extras
 * that onCreate reads.
 */
package com.renrino.phoner.data_plan

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.renrino.phoner.BaseActivity2
import com.renrino.phoner.R
import com.renrino.phoner.databinding.ActivityDataPlanDetailsBinding
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.helpers.SimPlans
import com.renrino.phoner.models.SimPlan
import com.renrino.phonerengine.PhonerError
import com.renrino.phonerengine.PhonerProduct
import com.renrino.phonerengine.api.PhonerClient
import com.renrino.phonerengine.responses.UserGetSimsResponse
import com.renrino.phonerengine.show

/**
 * A data plan's details: a plan on sale is bought here; a plan the account holds shows its balance
 * and is renewed or topped up. Each is paid with credits by the server.
 */
class DataPlanDetailsActivity : BaseActivity2() {
    private lateinit var binding: ActivityDataPlanDetailsBinding

    override fun getLayoutResId() = R.layout.activity_data_plan_details

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDataPlanDetailsBinding.bind(innerView)
        // The product is checked first, so an intent carrying both extras opens in buy mode.
        val product = intent.getParcelableExtra<PhonerProduct>(PRODUCT)
        val plan = intent.getParcelableExtra<SimPlan>(PLAN)
        val api = PhonerClient.dataPlans()
        if (product != null) {
            binding.planName.text = product.title()
            binding.planDetails.text = product.formatText(this, true)
            binding.buyButton.show()
            binding.buyButton.setOnClickListener {
                showProgress(true)
                // Without a region extra, an empty string is sent.
                api.buy(this, product.productInfo().id, intent.getStringExtra(REGION) ?: "", { done(it, true) }, ::failed)
            }
        } else if (plan != null) {
            showPlan(plan)
            binding.renewButton.show()
            binding.topupButton.show()
            binding.renewButton.setOnClickListener {
                showProgress(true)
                // Renewal uses the same buy call, with the plan's subscription id in place of a
                // product id and no region.
                api.buy(this, plan.subscriptionId, "", { done(it, false) }, ::failed)
            }
            binding.topupButton.setOnClickListener {
                showProgress(true)
                // A top-up sends only the subscription id.
                api.topUp(this, plan.subscriptionId, { done(it, false) }, ::failed)
            }
        } else {
            finish()
        }
    }

    private fun showPlan(plan: SimPlan) {
        binding.planName.text = plan.getDisplayName(this)
        // The data_plan_balance text is filled with the current balance first, then the initial
        // balance.
        binding.planDetails.text = getString(R.string.data_plan_balance, plan.currentBalance, plan.initialBalance)
    }

    /** A purchase closes the screen with its result; a renewal or top-up shows the new balance. */
    private fun done(sims: UserGetSimsResponse, newPurchase: Boolean) {
        showProgress(false)
        SimPlans.sims = sims
        // The result is set before any finish, so the caller gets RESULT_OK for a purchase, a
        // renewal or a top-up, told apart by newPurchase.
        setResult(RESULT_OK, Intent().putExtra("newPurchase", newPurchase))
        if (newPurchase) {
            finish()
            return
        }
        // The plan is looked up again by its subscription id. If the lookup finds nothing, the old
        // balance stays on screen.
        intent.getParcelableExtra<SimPlan>(PLAN)?.let { SimPlans.find(contentResolver, it.subscriptionId) }?.let { showPlan(it) }
    }

    private fun failed(error: PhonerError) {
        // Progress is hidden before the error shows, so the buttons can be used again.
        showProgress(false)
        ErrorHandler.showError(this, error)
    }

    companion object {
        private const val PRODUCT = "product"
        private const val PLAN = "plan"
        /**
         * This extra is read only in buy mode.
         */
        private const val REGION = "dataPlanRegion"

        @JvmStatic
        fun createNewPlanIntent(context: Context, product: PhonerProduct, region: String, selectedIndex: Int): Intent =
            Intent(context, DataPlanDetailsActivity::class.java).putExtra(PRODUCT, product).putExtra(REGION, region)

        /**
         * Passing a null plan gives an intent with neither extra, so the screen finishes as soon
         * as it is created.
         */
        @JvmStatic
        fun createExistingPlanIntent(context: Context, plan: SimPlan?): Intent =
            Intent(context, DataPlanDetailsActivity::class.java).putExtra(PLAN, plan)
    }
}

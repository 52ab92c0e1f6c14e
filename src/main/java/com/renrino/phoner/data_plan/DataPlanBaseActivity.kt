/*
 * Supplies the plans to the screens of the data-plan chain. onCreate inflates the layout and uses
 * the intent's plans if there are any. Otherwise loadPlans fetches the account's SIMs first and
 * only then the plans, keeping only the entries named "Product". After a load, the plans are
 * stored in AccountManager and setupList runs. Plans that come with the intent do not trigger
 * setupList here.
 */
package com.renrino.phoner.data_plan

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.renrino.phoner.account.AccountManager
import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.helpers.SimPlans
import com.renrino.phonerengine.PhonerProduct
import com.renrino.phonerengine.api.PhonerClient

/**
 * A screen of the data-plan purchase chain: the plans on sale come with the intent ("dataPlans"),
 * or, when it brings none, are read from the server with the account's SIMs, then [setupList] runs.
 */
abstract class DataPlanBaseActivity : AppCompatActivity() {
    abstract val layoutResId: Int
    open val isToolbarEnabled: Boolean = true
    open val isHomeEnabled: Boolean = true
    lateinit var innerView: View
    private var plans: List<PhonerProduct>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated with no parent; subclasses reach their views through innerView.
        innerView = layoutInflater.inflate(layoutResId, null)
        setContentView(innerView)
        // An empty list counts as no list, so the plans are then loaded from the server too.
        plans = intent.getParcelableArrayListExtra<PhonerProduct>("dataPlans")?.takeIf { it.isNotEmpty() }
        if (plans == null) loadPlans()
    }

    private fun loadPlans() {
        val api = PhonerClient.dataPlans()
        // The plans request sits inside the SIMs callback, so it is sent only after SimPlans.sims
        // is set. Either failure shows the error and leaves plans null.
        api.getSims(this, true, null, { sims ->
            SimPlans.sims = sims
            api.getPlans(this, { reply ->
                plans = reply.filter { it.name == "Product" }.map { PhonerProduct(it) }
                AccountManager.getInstance().setProducts(dataPlans())
                // Skipped when the activity is already finishing, since the reply can arrive after
                // the screen is closed.
                if (!isFinishing) setupList()
            }, { ErrorHandler.showError(this, it) })
        }, { ErrorHandler.showError(this, it) })
    }

    /**
     * False until a load succeeds or the intent brings plans; it stays false after a failed load.
     */
    fun areDataPlansLoaded(): Boolean = plans != null

    /**
     * Returns an empty list, never null, while the plans are unknown.
     */
    fun dataPlans(): List<PhonerProduct> = plans.orEmpty()

    open fun setupList() {
    }

    fun onActivityLaunched() {
    }
}

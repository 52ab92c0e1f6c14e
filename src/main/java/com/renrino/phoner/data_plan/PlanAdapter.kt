package com.renrino.phoner.data_plan

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrino.phoner.R
import com.renrino.phoner.listeners.PlanSelectionListener
import com.renrino.phoner.listeners.SimPlanListener
import com.renrino.phoner.models.SimPlan
import com.renrino.phoner.utils.TextHelper
import com.renrino.phonerengine.PhonerProduct
import com.renrino.phonerengine.PlanStatus
import com.renrino.phonerengine.StringUtils
import com.renrino.phonerengine.responses.UserGetSimsResponse.Sim.ArchivedPlans.ArchivedPlan

/**
 * Plans, one row each: the plans sold for one region (a plan the account holds is marked), or the
 * account's archived plans with the dates they ran, or the plans on the account's eSIM with their
 * balances (a pending plan with its price to pay).
 */
class PlanAdapter private constructor(private var rows: List<Any>, private val heldIds: List<String>,
                                      private val listener: PlanSelectionListener?,
                                      private val simPlanListener: SimPlanListener? = null) : RecyclerView.Adapter<PlanAdapter.Holder>() {

    constructor(plans: List<PhonerProduct>, region: String, heldIds: List<String>, listener: PlanSelectionListener) :
        this(plans.filter { it.productInfo().region == region }, heldIds, listener)

    constructor(archived: List<ArchivedPlan>) : this(archived, emptyList(), null)

    constructor(simPlans: List<SimPlan>, listener: SimPlanListener) : this(simPlans, emptyList(), null, listener)

    private var fetching = false

    /** While the balances are being fetched again, the plans can't be chosen. */
    fun setFetching(fetching: Boolean) {
        this.fetching = fetching
        notifyDataSetChanged()
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    fun setPlans(plans: List<ArchivedPlan>) {
        rows = plans
    }

    /** The plan the region's header describes: the first. */
    fun selectedProduct(): PhonerProduct? = rows.firstOrNull() as? PhonerProduct

    fun selectedPosition(): Int = if (rows.isEmpty()) -1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply { setPadding(0, 24, 0, 24) })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val context = holder.text.context
        when (val row = rows[position]) {
            is PhonerProduct -> {
                val held = if (row.productInfo().id in heldIds) " · " + context.getString(R.string.data_plan_held) else ""
                holder.text.text = "${row.title()} · ${row.formatText(context, true)}$held"
                holder.text.setOnClickListener { listener?.onPlanSelected(row) }
            }
            is SimPlan -> {
                holder.text.text = if (row.status == PlanStatus.PENDING) "${row.planName} · ${TextHelper.formatPrice(row.initialBalance)}"
                    else "${row.planName} · ${context.getString(R.string.data_plan_balance, row.currentBalance, row.initialBalance)}"
                holder.text.isEnabled = !fetching
                holder.text.setOnClickListener { simPlanListener?.onPlanSelected(row) }
            }
            is ArchivedPlan -> holder.text.text =
                "${TextHelper.formatDate(StringUtils.toLong(row.lastUpdated))} – ${TextHelper.formatDate(StringUtils.toLong(row.expiryTimestamp))}  ${row.planName}"
        }
    }

    override fun getItemCount() = rows.size
}

/*
 * Adapts a list of renewal entries to a RecyclerView: each row is a bare TextView made in code
 * that shows the formatted date, two spaces, then the entry's detail.
 */
package com.renrino.phoner.data_plan

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrino.phoner.utils.TextHelper
import com.renrino.phonerengine.responses.DataPlanRenewalHistoryResponse

/** A plan's renewals: the date and what it was, one row each. */
class RenewalAdapter(private var renewals: List<DataPlanRenewalHistoryResponse.RenewalEntry>) :
    RecyclerView.Adapter<RenewalAdapter.Holder>() {
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    /**
     * This only swaps the list and does not notify the adapter, so the caller must trigger a
     * redraw (for example notifyDataSetChanged) before the new rows appear.
     */
    fun setRenewals(renewals: List<DataPlanRenewalHistoryResponse.RenewalEntry>) {
        this.renewals = renewals
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = "${TextHelper.formatDate(renewals[position].date)}  ${renewals[position].detail}"
    }

    override fun getItemCount() = renewals.size
}

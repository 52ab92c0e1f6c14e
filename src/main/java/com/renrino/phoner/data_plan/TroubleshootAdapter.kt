/*
 * Renders a mixed list of troubleshooting items in one RecyclerView, with each row a padded
 * TextView made in code. Binding picks the text by the item's sealed-class case. Only link rows
 * are clickable, and a click passes the row's label to the listener's onBuyClick.
 */
package com.renrino.phoner.data_plan

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrino.phoner.listeners.BuyClickListener
import com.renrino.phoner.models.TroubleshootInstructions

/** The guide's numbered steps, then a heading and the links, which tell the listener their label. */
class TroubleshootAdapter(private val items: List<Item>, private val listener: BuyClickListener) :
    RecyclerView.Adapter<TroubleshootAdapter.Holder>() {

    /**
     * Because the class is sealed, the when in onBindViewHolder covers every case without an else
     * branch.
     */
    sealed class Item

    class StepItem(val step: TroubleshootInstructions.Step) : Item()

    class MoreOptionsItem(val title: String) : Item()

    class LinkItem(val label: String) : Item()

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply { setPadding(0, 16, 0, 16) })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Holders are reused, so without this a holder that last showed a link would keep its
        // click handler on a step or heading row.
        holder.text.setOnClickListener(null)
        when (val item = items[position]) {
            is StepItem -> holder.text.text = with(item.step) { "$stepNumber. $title\n$description\n$solution" }
            is MoreOptionsItem -> holder.text.text = item.title
            is LinkItem -> {
                holder.text.text = item.label
                holder.text.setOnClickListener { listener.onBuyClick(item.label) }
            }
        }
    }

    override fun getItemCount() = items.size
}

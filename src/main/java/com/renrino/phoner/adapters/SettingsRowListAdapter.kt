/*
 * Gives a ListView one view type per distinct layout among the rows. The convertView handed back
 * was therefore inflated for the same layout before bind fills it. onRowShown, supplied by
 * subclasses, then adds click handling.
 */
package com.renrino.phoner.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.renrino.phoner.models.SettingsRow

/** Settings rows in a ListView; each row inflates and fills its own layout, then onRowShown may add to it. */
abstract class SettingsRowListAdapter(protected val context: Context, private val rows: List<SettingsRow>) : BaseAdapter() {
    private val layouts = rows.map { it.layoutId }.distinct()

    protected abstract fun onRowShown(row: SettingsRow, view: View)

    override fun getCount() = rows.size
    override fun getItem(position: Int) = rows[position]
    override fun getItemId(position: Int) = position.toLong()
    /**
     * With no rows, layouts is empty, but ListView needs at least one view type, hence the floor
     * of 1.
     */
    override fun getViewTypeCount() = layouts.size.coerceAtLeast(1)
    /**
     * If layouts is [A, B], a row with layout B gets view type 1.
     */
    override fun getItemViewType(position: Int) = layouts.indexOf(rows[position].layoutId)

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val row = rows[position]
        val view = convertView ?: LayoutInflater.from(context).inflate(row.layoutId, parent, false)
        row.bind(view)
        onRowShown(row, view)
        return view
    }
}

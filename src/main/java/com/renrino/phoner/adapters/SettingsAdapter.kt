/*
 * Each row's layout resource id serves as its view type. onCreateViewHolder can then inflate that
 * id directly, and a recycled holder is handed only to a row with the same layout. Binding is left
 * to the row's own bind.
 */
package com.renrino.phoner.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.renrino.phoner.models.SettingsRow

/** A list of settings rows; each row inflates and fills its own layout. */
class SettingsAdapter(private val rows: List<SettingsRow>) : RecyclerView.Adapter<SettingsAdapter.RowHolder>() {
    class RowHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemViewType(position: Int) = rows[position].layoutId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        RowHolder(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    override fun onBindViewHolder(holder: RowHolder, position: Int) = rows[position].bind(holder.itemView)

    override fun getItemCount() = rows.size
}

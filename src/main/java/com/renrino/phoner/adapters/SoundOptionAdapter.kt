/*
 * Shows items of any type in switch-style settings rows. Subclasses supply how to get a title,
 * whether an item is chosen, and what a tap does. NotificationSoundAdapter and RingtoneAdapter
 * fill these in from their data objects and pass taps to their listeners. The adapter itself does
 * not change the check on a tap; it shows each item's isSelected as of the last bind.
 */
package com.renrino.phoner.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrino.phoner.R
import com.renrino.phoner.listeners.NotificationSoundListener
import com.renrino.phoner.listeners.RingtoneListener
import com.renrino.phoner.models.NotificationSoundData
import com.renrino.phoner.models.RingtoneData

/** A list of sounds to choose from: each row shows a title and whether it is the chosen one. */
abstract class SoundOptionAdapter<T>(private val items: List<T>) : RecyclerView.Adapter<SoundOptionAdapter.Holder>() {
    class Holder(view: View) : RecyclerView.ViewHolder(view)

    abstract fun title(item: T): String
    abstract fun isSelected(item: T): Boolean
    abstract fun onSelected(item: T)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.settings_row_switch, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.itemView.findViewById<TextView>(R.id.row_title).text = title(item)
        // The switch layout's subtitle is hidden, leaving the title alone beside the check.
        holder.itemView.findViewById<View>(R.id.row_subtitle).visibility = View.GONE
        holder.itemView.findViewById<CompoundButton>(R.id.row_check).isChecked = isSelected(item)
        // The whole row takes the tap and passes the bound item to onSelected.
        holder.itemView.setOnClickListener { onSelected(item) }
    }

    override fun getItemCount() = items.size
}

class NotificationSoundAdapter(items: List<NotificationSoundData>, private val listener: NotificationSoundListener) :
    SoundOptionAdapter<NotificationSoundData>(items) {
    override fun title(item: NotificationSoundData) = item.sound.title
    override fun isSelected(item: NotificationSoundData) = item.isSelected
    override fun onSelected(item: NotificationSoundData) = listener.onNotificationSoundSelected(item)
}

class RingtoneAdapter(items: List<RingtoneData>, private val listener: RingtoneListener) :
    SoundOptionAdapter<RingtoneData>(items) {
    override fun title(item: RingtoneData) = item.ringtone.title
    override fun isSelected(item: RingtoneData) = item.isSelected
    override fun onSelected(item: RingtoneData) = listener.onRingtoneSelected(item)
}

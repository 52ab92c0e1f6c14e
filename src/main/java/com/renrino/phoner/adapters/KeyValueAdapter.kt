/*
 * Edits reach the listener as they are typed, while deletions change the shared items list
 * directly and then report the removed key.
 */
package com.renrino.phoner.adapters

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrino.phoner.R
import com.renrino.phoner.interfaces.EditListener

/** Keys with their values: a value can be edited in place, a key removed with its row. */
class KeyValueAdapter(private val items: MutableList<Pair<String, Any>>, private val listener: EditListener) :
    RecyclerView.Adapter<KeyValueAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val key: TextView = view.findViewById(R.id.kv_key)
        val value: EditText = view.findViewById(R.id.kv_value)
        /**
         * Kept on the holder so the next bind of this recycled row can detach it.
         */
        var watcher: TextWatcher? = null
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.key_value_item, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val (key, value) = items[position]
        holder.key.text = key
        // Detaching first keeps the old row's watcher from reporting the new text under the
        // previous key.
        holder.watcher?.let { holder.value.removeTextChangedListener(it) }
        // The text is set before the new watcher is attached, so binding itself reports no change.
        holder.value.setText(value.toString())
        holder.watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Each keystroke reports the field's full text, not only the typed part.
            override fun afterTextChanged(s: Editable) = listener.onValueChanged(key, s.toString())
        }.also { holder.value.addTextChangedListener(it) }
        holder.itemView.findViewById<View>(R.id.kv_delete).setOnClickListener {
            // The position is read at click time because earlier removals shift rows; NO_POSITION
            // means the row is already leaving.
            val at = holder.bindingAdapterPosition
            if (at == RecyclerView.NO_POSITION) return@setOnClickListener
            items.removeAt(at)
            notifyItemRemoved(at)
            listener.onKeyRemoved(key)
        }
    }

    override fun getItemCount() = items.size
}

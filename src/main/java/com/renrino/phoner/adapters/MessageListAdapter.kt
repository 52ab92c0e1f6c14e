/*
 * Holds the fetched conversations in memory and reloads them from the server at construction,
 * whenever the number changes and whenever refresh is called. After each successful fetch it
 * redraws all rows and tells changeListener; a failed fetch leaves the old list in place. Tapping
 * a row opens the thread activity for that contact.
 */
package com.renrino.phoner.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrino.phoner.MessageThreadActivity
import com.renrino.phoner.R
import com.renrino.phoner.listeners.ConversationListener
import com.renrino.phoner.listeners.ListChangeListener
import com.renrino.phoner.utils.PhoneFormatter
import com.renrino.phonerengine.AddressType
import com.renrino.phonerengine.api.PhonerClient

/** The conversations of one of the account's numbers, the newest first; a row opens its thread. */
class MessageListAdapter(private var number: String, listener: ConversationListener, private val changeListener: ListChangeListener) :
    RecyclerView.Adapter<MessageListAdapter.Holder>() {

    /**
     * One row's data: the other party's number and the latest text.
     */
    class Conversation(@JvmField val contactNumber: String, val lastText: String)

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.row_title)
        val subtitle: TextView = view.findViewById(R.id.row_subtitle)
    }

    private var conversations = listOf<Conversation>()

    init {
        refresh()
    }

    fun getConversation(position: Int) = conversations[position]

    fun setNumber(number: String) {
        this.number = number
        refresh()
    }

    /** Loads the number's conversations from the server again. */
    fun refresh() {
        // Each reply node gives the contact from "other" and the preview from "text", empty when
        // absent.
        PhonerClient.conversations().getConversations(null, number, { reply ->
            conversations = reply.map { Conversation(it.getString("other", ""), it.getString("text", "")) }
            notifyDataSetChanged()
            // Told only after the new list is in place, so it can read the updated count.
            changeListener.onListChanged()
        }, { })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.list_row, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val conversation = conversations[position]
        // Shows the contact's saved name, falling back to the formatted number.
        holder.title.text = PhoneFormatter.getContactName(conversation.contactNumber) ?: PhoneFormatter.formatNumber(conversation.contactNumber)
        holder.subtitle.text = conversation.lastText
        holder.subtitle.visibility = View.VISIBLE
        holder.itemView.setOnClickListener {
            // The contact number gets the external address prefix before it is handed to the
            // thread activity.
            it.context.startActivity(MessageThreadActivity.createIntent(it.context, number, AddressType.EXTERNAL.prefix + conversation.contactNumber, false))
        }
    }

    override fun getItemCount() = conversations.size
}

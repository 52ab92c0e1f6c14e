package com.renrino.phoner.listeners

/** The conversation at this adapter position is to be deleted. */
interface ConversationListener {
    fun onDeleteConversation(position: Int)
}

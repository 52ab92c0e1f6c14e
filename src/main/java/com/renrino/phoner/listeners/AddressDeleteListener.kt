package com.renrino.phoner.listeners

/** The row at this adapter position was swiped away: its address is to be deleted. */
interface AddressDeleteListener {
    fun onDeleteRequested(adapterPosition: Int)
}

package com.renrino.phoner.listeners

/** A row of a list was chosen; the arguments say which (an id, a code, ...). */
interface BuyClickListener {
    fun onBuyClick(vararg arguments: String)
}

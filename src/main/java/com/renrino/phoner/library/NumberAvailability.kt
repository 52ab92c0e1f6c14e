package com.renrino.phoner.library

import com.renrino.phonerengine.PhonerSdk

/** Which subscription slots the account holds, as the server last said ("Subscription" children). */
object NumberAvailability {
    /** Whether the account holds a subscription for this slot ("{slot}" in the sku is the slot's number). */
    @JvmStatic
    fun isAvailableInSlot(slotSku: String?, slot: Int): Boolean {
        if (slotSku.isNullOrEmpty() || slot < 0) return false
        val sku = slotSku.replace("{slot}", slot.toString())
        return PhonerSdk.getAccountInfo().any { it.name == "Subscription" && it.getString("slotSku", "") == sku }
    }
}

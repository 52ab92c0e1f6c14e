/*
 * Turns each "Renewal" child into a RenewalEntry in the node's order; a missing date reads as 0
 * and missing text as an empty string.
 */
package com.renrino.phonerengine.responses

import com.renrino.phonerengine.PhonerObject

/** A plan's purchase, renewals and top-ups, oldest first. */
class DataPlanRenewalHistoryResponse(node: PhonerObject) {
    val renewals: List<RenewalEntry> = node.children("Renewal").map { RenewalEntry(it) }

    class RenewalEntry(node: PhonerObject) {
        val date: Long = node.getLong("date", 0)
        val detail: String = node.getString("detail", "")
        val status: String = node.getString("status", "")
    }
}

package com.renrino.phonerengine.responses

import com.renrino.phonerengine.PhonerObject

/** What the server says of the account before a purchase. */
class ExtendedUserInfo(node: PhonerObject) {
    /** The account must verify a phone number before it subscribes. */
    /** The number whose owner was verified, which may take a free number without verifying again. */
    @JvmField
    val freeNumber: String = node.getString("freeNumber", "")

    val verifyBeforePurchase: Boolean? = if (node.has("verifyBeforePurchase")) node.getBoolean("verifyBeforePurchase", false) else null
}

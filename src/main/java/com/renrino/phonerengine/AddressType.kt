package com.renrino.phonerengine

/** Kinds of address that the server tells apart by a prefix: "endpoint:+12125550100". */
enum class AddressType(val prefix: String) {
    ENDPOINT("endpoint:"),
    ANONYMOUS("anonymous:");
}

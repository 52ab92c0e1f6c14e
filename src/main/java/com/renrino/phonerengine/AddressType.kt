package com.renrino.phonerengine

/** Kinds of address that the server tells apart by a prefix: "n:+12125550100". */
enum class AddressType(val prefix: String) {
    /** One of the account's own numbers. */
    NUMBER("n:"),
    /** A phone number outside the service. */
    EXTERNAL("e:"),
    /** A phone of the user's own that calls are forwarded to. */
    ENDPOINT("p:"),
    /** A number that shows no caller id. */
    ANONYMOUS("a:"),
    /** The app's own assistant ("e:+p:Phoner Team"), found anywhere in an address. */
    ASSISTANT("+p:");
}

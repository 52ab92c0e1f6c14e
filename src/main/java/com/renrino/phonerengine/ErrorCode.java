package com.renrino.phonerengine;

/** Error codes that the server sends and the app tells apart. */
public enum ErrorCode {
    NETWORK_ERROR,
    INVALID_USERNAME_OR_PASSWORD,
    /** The balance is too low for what was asked. */
    PAYMENT_REQUIRED,
    /** The free texts of a verification were given already. */
    TOPUP_NOT_AVAILABLE_YET,
    /** The receipt was already turned into credits or a subscription. */
    RECEIPT_ERROR_NO_NEW_TRANSACTIONS
}

package com.dorvotor.diamondwallet

/**
 * The payment and the service-fee transfer, signed with consecutive nonces and not yet broadcast.
 */
data class PreparedNfcPayment(
    val paymentRawTransaction: String,
    val paymentTxHash: String,
    val serviceRawTransaction: String,
    val serviceTxHash: String,
)

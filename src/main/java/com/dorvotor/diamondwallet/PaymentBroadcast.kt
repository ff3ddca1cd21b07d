/*
 * Pairs the payment and service transaction hashes of one broadcast.
 */
package com.dorvotor.diamondwallet

data class PaymentBroadcast(
    val paymentTxHash: String,
    val serviceTxHash: String,
)

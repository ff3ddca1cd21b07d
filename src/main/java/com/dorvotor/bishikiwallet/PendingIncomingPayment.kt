/*
 * Pairs a received payment request with the receipt that settles it.
 */
package com.dorvotor.bishikiwallet

internal data class PendingIncomingPayment(
    val request: BishikiPaymentRequest,
    val receipt: BishikiPaymentReceipt,
)

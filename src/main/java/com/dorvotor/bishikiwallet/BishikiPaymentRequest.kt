/*
 * Payment request; incoming acks must match its session and amount and must not come from its
 * sender address.
 */
package com.dorvotor.bishikiwallet

data class BishikiPaymentRequest(
    val sessionId: String,
    val amountSats: Long,
    val amountUsdCents: Long,
    val senderAddress: String,
    val usdMicrosPerBtc: Long,
    val timestamp: Long,
)

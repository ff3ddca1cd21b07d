/*
 * Acknowledgement fields that the HCE service checks against the pending request and then stores.
 */
package com.dorvotor.bishikiwallet

data class BishikiPaymentAck(
    val sessionId: String,
    val amountSats: Long,
    val receiverAddress: String,
    val timestamp: Long,
)

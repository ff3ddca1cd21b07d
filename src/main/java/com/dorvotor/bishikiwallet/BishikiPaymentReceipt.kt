/*
 * Receipt fields that the HCE service fills from preferences, encodes and serves to readers.
 */
package com.dorvotor.bishikiwallet

data class BishikiPaymentReceipt(
    val sessionId: String,
    val amountSats: Long,
    val receiverAddress: String,
    val transactionId: String,
    val timestamp: Long,
)

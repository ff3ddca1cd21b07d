package com.dorvotor.bishikiwallet

/**
 * A signed NFC settlement saved before broadcast, so it can be resumed after a restart.
 */
internal data class PendingSignedPayment(
    val sessionId: String,
    val amountSats: Long,
    val amountUsdCents: Long,
    val serviceFeeSats: Long,
    val receiverAddress: String,
    val rawTransaction: String,
    val transactionId: String,
    val signedAt: Long,
)

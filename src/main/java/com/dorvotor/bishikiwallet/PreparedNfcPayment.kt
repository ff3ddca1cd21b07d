package com.dorvotor.bishikiwallet

/**
 * A signed NFC payment (payment and service-fee outputs in one transaction), not yet broadcast.
 */
internal data class PreparedNfcPayment(
    val rawTransaction: String,
    val transactionId: String,
    val feeSats: Long,
)

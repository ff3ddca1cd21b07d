/*
 * The transaction ID and satoshi fee of a broadcast export.
 */
package com.dorvotor.bishikiwallet

internal data class ExportBroadcast(
    val transactionId: String,
    val feeSats: Long,
)

/*
 * One wallet history record, with its amount in sats and its confirmation count.
 */
package com.dorvotor.bishikiwallet

data class BitcoinHistoryEntry(
    val type: String,
    val amountSats: Long,
    val transactionId: String,
    val counterparty: String,
    val timestamp: Long,
    val confirmations: Int,
)

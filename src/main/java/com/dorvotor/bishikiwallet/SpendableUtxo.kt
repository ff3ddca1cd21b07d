/*
 * Carries a transaction id, output index, satoshi value and confirmation count as one immutable
 * value.
 */
package com.dorvotor.bishikiwallet

internal data class SpendableUtxo(
    val transactionId: String,
    val outputIndex: Long,
    val valueSats: Long,
    val confirmations: Int
)

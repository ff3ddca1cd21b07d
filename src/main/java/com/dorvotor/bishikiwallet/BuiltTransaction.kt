/*
 * A built transaction: raw form, its ID and the fee actually paid in satoshis.
 */
package com.dorvotor.bishikiwallet

internal data class BuiltTransaction(
    val rawTransaction: String,
    val transactionId: String,
    val actualFeeSats: Long,
)

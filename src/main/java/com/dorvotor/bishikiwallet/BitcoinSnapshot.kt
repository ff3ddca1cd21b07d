/*
 * Groups an address, satoshi balance, price quote and history entries into one value.
 */
package com.dorvotor.bishikiwallet

internal data class BitcoinSnapshot(
    val address: String,
    val balanceSats: Long,
    val price: BtcPriceQuote,
    val history: List<BitcoinHistoryEntry>,
)

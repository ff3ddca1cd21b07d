/*
 * Pairs a USD-per-BTC price in millionths of a dollar with the epoch-millisecond time it was
 * updated.
 */
package com.dorvotor.bishikiwallet

internal data class BtcPriceQuote(
    val usdMicrosPerBtc: Long,
    val updatedAtEpochMs: Long,
)

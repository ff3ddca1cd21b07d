package com.dorvotor.diamondwallet

/**
 * Price is in millionths of a US dollar per whole ether.
 */
data class EthPriceQuote(
    val usdMicrosPerEth: Long,
    val updatedAtEpochMs: Long,
)

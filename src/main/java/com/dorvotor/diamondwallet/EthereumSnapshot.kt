/*
 * Bundles an address, its balance in wei and a price quote into one immutable value.
 */
package com.dorvotor.diamondwallet

import java.math.BigInteger

data class EthereumSnapshot(
    val address: String,
    val balanceWei: BigInteger,
    val price: EthPriceQuote
)

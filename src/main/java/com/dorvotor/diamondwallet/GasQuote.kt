package com.dorvotor.diamondwallet

import java.math.BigInteger

/**
 * All fees are per unit of gas in wei; totals scale with transactionCount, so zero transactions
 * gives zero cost.
 */
data class GasQuote(
    val baseFeePerGas: BigInteger,
    val priorityFeePerGas: BigInteger,
    val maxFeePerGas: BigInteger,
    val transactionCount: Int
) {
    // Expected cost: gas limit * (base fee + tip) for every transaction
    val estimatedTotalWei: BigInteger
        get() = ETH_TRANSFER_GAS_LIMIT
            .multiply(baseFeePerGas.add(priorityFeePerGas))
            .multiply(BigInteger.valueOf(transactionCount.toLong()))

    // Upper bound: gas limit * max fee for every transaction
    val maximumTotalWei: BigInteger
        get() = ETH_TRANSFER_GAS_LIMIT
            .multiply(maxFeePerGas)
            .multiply(BigInteger.valueOf(transactionCount.toLong()))
}

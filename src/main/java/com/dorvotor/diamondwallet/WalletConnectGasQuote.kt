package com.dorvotor.diamondwallet

import java.math.BigInteger

/**
 * Fees per unit of gas in wei for a dApp call with its padded gas limit, followed by the plain
 * service-fee transfer.
 */
data class WalletConnectGasQuote(
    val baseFeePerGas: BigInteger,
    val priorityFeePerGas: BigInteger,
    val maxFeePerGas: BigInteger,
    val requestedGasLimit: BigInteger,
) {
    // Upper bound: the padded call and the 21,000-gas fee transfer, both at the max fee
    val maximumTotalWei: BigInteger
        get() = requestedGasLimit.add(ETH_TRANSFER_GAS_LIMIT).multiply(maxFeePerGas)
}

package com.dorvotor.bishikiwallet

/**
 * Quoted miner fee: the rate, the estimate for the selected inputs and the approved ceiling.
 */
internal data class NetworkFeeQuote(
    val satPerVByte: Long,
    val estimatedFeeSats: Long,
    val maximumFeeSats: Long,
    val inputCount: Int,
)

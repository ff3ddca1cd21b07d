package com.dorvotor.diamondwallet

data class PreparedWalletConnectPayment(
    val paymentRawTransaction: String,
    val paymentTxHash: String,
    val serviceRawTransaction: String,
    val serviceTxHash: String,
)

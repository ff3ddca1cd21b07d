/*
 * Proof of a settled NFC payment, carrying both the payment and service-fee transaction hashes.
 */
package com.dorvotor.diamondwallet

import java.math.BigInteger

data class DiamondPaymentReceipt(
    val sessionId: String,
    val amountWei: BigInteger,
    val receiverAddress: String,
    val paymentTxHash: String,
    val serviceTxHash: String,
    val timestamp: Long,
)

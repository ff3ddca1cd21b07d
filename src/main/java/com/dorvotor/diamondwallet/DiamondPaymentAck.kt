/*
 * The receiver's reply to a request: session, wei amount, its address, time.
 */
package com.dorvotor.diamondwallet

import java.math.BigInteger

data class DiamondPaymentAck(
    val sessionId: String,
    val amountWei: BigInteger,
    val receiverAddress: String,
    val timestamp: Long,
)

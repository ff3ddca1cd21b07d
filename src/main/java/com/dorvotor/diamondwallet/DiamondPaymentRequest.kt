/*
 * A sender's NFC offer: session, wei and USD-cent amounts, sender and price.
 */
package com.dorvotor.diamondwallet

import java.math.BigInteger

data class DiamondPaymentRequest(
    val sessionId: String,
    val amountWei: BigInteger,
    val amountUsdCents: Long,
    val senderAddress: String,
    val usdMicrosPerEth: Long,
    val timestamp: Long,
)

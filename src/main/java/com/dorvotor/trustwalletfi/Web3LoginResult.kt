package com.dorvotor.trustwalletfi

/**
 * What a wallet returns for a sign-in: the signing address, the exact signed text and its
 * signature.
 */
data class Web3LoginResult(
    val address: String,
    val message: String,
    val signature: String
)

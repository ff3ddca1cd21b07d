/*
 * Holds the fields of a sign-in message for buildSiweMessage. The nonce and issuedAt defaults are
 * computed afresh each time a request is built without them.
 */
package com.dorvotor.trustwalletfi

data class Web3LoginRequest(
    val domain: String,
    val address: String,
    val uri: String,
    val chainId: Int = 1,
    val nonce: String = Web3Login.generateNonce(),
    val statement: String = "Sign in to continue.",
    val issuedAt: String = Web3Login.isoNow(),
    val expirationTime: String? = null,
    val notBefore: String? = null,
    val requestId: String? = null,
    val resources: List<String> = emptyList()
)

/*
 * Bundles a wallet address with a flag saying whether a new wallet was just generated.
 */
package com.dorvotor.bishikiwallet

data class WalletInfo(
    val address: String,
    val created: Boolean
)

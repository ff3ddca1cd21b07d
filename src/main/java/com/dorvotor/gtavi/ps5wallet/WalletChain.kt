/*
 * Chains the app can switch between; ChainNavigator persists the constant's name.
 */
package com.dorvotor.gtavi.ps5wallet

enum class WalletChain {
    BITCOIN,
    ETHEREUM
}

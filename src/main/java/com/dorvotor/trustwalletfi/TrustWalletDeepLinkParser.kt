package com.dorvotor.trustwalletfi

import com.dorvotor.diamondwallet.isEthereumAddress

object TrustWalletDeepLinkParser {
    fun isEvmAddress(value: String?): Boolean = isEthereumAddress(value)
}

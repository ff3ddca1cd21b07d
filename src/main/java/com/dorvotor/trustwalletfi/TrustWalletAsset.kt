package com.dorvotor.trustwalletfi

import java.util.Locale

/**
 * A Trust Wallet asset id: "c60" is ether, "c60_t0x…" an ERC-20 token on Ethereum.
 */
data class TrustWalletAsset(
    val raw: String,
    val symbol: String,
    val chain: TrustWalletChain,
    val tokenContract: String?
) {
    val isNativeAsset: Boolean get() = tokenContract == null

    companion object {
        private const val USDC_CONTRACT = "0xa0b86991c6218b36c1d19d4a2e9eb0ce3606eb48"

        // A missing or unreadable id falls back to ether, like the other optional extras.
        fun fromRaw(raw: String?): TrustWalletAsset {
            val chain = TrustWalletChain.ETHEREUM
            val value = raw?.trim().orEmpty()
            val contract = value.removePrefix("c${chain.trustCoinId}_t")
                .takeIf { value.startsWith("c${chain.trustCoinId}_t") && TrustWalletDeepLinkParser.isEvmAddress(it) }
                ?: return TrustWalletAsset("c${chain.trustCoinId}", "ETH", chain, null)
            val symbol = if (contract.lowercase(Locale.US) == USDC_CONTRACT) "USDC" else "ERC20"
            return TrustWalletAsset(value, symbol, chain, contract)
        }
    }
}

enum class TrustWalletChain(val displayName: String, val chainId: Int, val trustCoinId: String) {
    ETHEREUM("Ethereum", 1, "60")
}

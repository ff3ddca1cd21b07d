/*
 * Carries a wallet send request between Android components as Intent extras. toBundle flattens the
 * request and its asset's chain fields into string, int and boolean extras under the companion's
 * keys, and putInto attaches them to an intent. fromIntent reads back only the recipient, amount,
 * memo, raw asset and source URI, so the symbol, chain and contract extras are left for receivers
 * that read them by key. A missing or blank recipient makes fromIntent return null.
 */
package com.dorvotor.trustwalletfi

import android.content.Intent
import android.os.Bundle
import java.math.BigDecimal

data class TrustWalletSendRequest(
    val recipientAddress: String,
    val amount: BigDecimal?,
    val memo: String?,
    val asset: TrustWalletAsset,
    val sourceUri: String
) {
    fun toBundle(): Bundle = Bundle().apply {
        putString(EXTRA_RECIPIENT_ADDRESS, recipientAddress)
        // A null amount is stored as a null extra; toPlainString avoids exponent form, so a value
        // like 1E+3 is written as "1000" and toBigDecimalOrNull in fromIntent reads it back
        // unchanged.
        putString(EXTRA_AMOUNT, amount?.toPlainString())
        putString(EXTRA_MEMO, memo)
        putString(EXTRA_ASSET, asset.raw)
        putString(EXTRA_SYMBOL, asset.symbol)
        putString(EXTRA_CHAIN_NAME, asset.chain.displayName)
        putInt(EXTRA_CHAIN_ID, asset.chain.chainId)
        putString(EXTRA_TRUST_COIN_ID, asset.chain.trustCoinId)
        putString(EXTRA_TOKEN_CONTRACT, asset.tokenContract)
        putBoolean(EXTRA_IS_NATIVE_ASSET, asset.isNativeAsset)
        putString(EXTRA_SOURCE_URI, sourceUri)
    }

    fun putInto(intent: Intent): Intent = intent.putExtras(toBundle())

    companion object {
        const val EXTRA_RECIPIENT_ADDRESS: String = "com.dorvotor.trustwalletfi.extra.RECIPIENT_ADDRESS"
        const val EXTRA_AMOUNT: String = "com.dorvotor.trustwalletfi.extra.AMOUNT"
        const val EXTRA_MEMO: String = "com.dorvotor.trustwalletfi.extra.MEMO"
        const val EXTRA_ASSET: String = "com.dorvotor.trustwalletfi.extra.ASSET"
        const val EXTRA_SYMBOL: String = "com.dorvotor.trustwalletfi.extra.SYMBOL"
        const val EXTRA_CHAIN_NAME: String = "com.dorvotor.trustwalletfi.extra.CHAIN_NAME"
        const val EXTRA_CHAIN_ID: String = "com.dorvotor.trustwalletfi.extra.CHAIN_ID"
        const val EXTRA_TRUST_COIN_ID: String = "com.dorvotor.trustwalletfi.extra.TRUST_COIN_ID"
        const val EXTRA_TOKEN_CONTRACT: String = "com.dorvotor.trustwalletfi.extra.TOKEN_CONTRACT"
        const val EXTRA_IS_NATIVE_ASSET: String = "com.dorvotor.trustwalletfi.extra.IS_NATIVE_ASSET"
        const val EXTRA_SOURCE_URI: String = "com.dorvotor.trustwalletfi.extra.SOURCE_URI"

        fun fromIntent(intent: Intent): TrustWalletSendRequest? {
            // Without a non-blank recipient there is nothing to send, so the whole request is
            // rejected here.
            val recipient = intent.getStringExtra(EXTRA_RECIPIENT_ADDRESS)?.takeIf { it.isNotBlank() } ?: return null
            // A missing or unparsable amount becomes null instead of failing the request.
            val amount = intent.getStringExtra(EXTRA_AMOUNT)?.toBigDecimalOrNull()
            val memo = intent.getStringExtra(EXTRA_MEMO)
            // The asset is rebuilt from the raw extra alone, so the chain and contract extras
            // written by toBundle play no part here.
            val asset = TrustWalletAsset.fromRaw(intent.getStringExtra(EXTRA_ASSET))
            // A missing source URI becomes an empty string, so the field stays non-null.
            val sourceUri = intent.getStringExtra(EXTRA_SOURCE_URI).orEmpty()
            return TrustWalletSendRequest(recipient, amount, memo, asset, sourceUri)
        }
    }
}

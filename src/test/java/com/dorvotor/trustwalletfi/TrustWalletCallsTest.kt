/*
 * Unit-tests Web3Login message building and result checks, and how TrustWalletSendRequest and
 * TrustWalletAsset are read from intents and raw asset ids. The tests pin the exact output text
 * and the fallbacks used on blank, malformed or unknown input.
 */
package com.dorvotor.trustwalletfi

import android.content.Intent
import com.dorvotor.trustwalletfi.TrustWalletSendRequest.Companion.EXTRA_AMOUNT
import com.dorvotor.trustwalletfi.TrustWalletSendRequest.Companion.EXTRA_RECIPIENT_ADDRESS
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TrustWalletCallsTest {
    private val address = "0x838886dB9c2048BC96afa3F042Fd05eb6176e29E"

    @Test
    fun siweMessageAndResultShape() {
        // An 8-character nonce. issuedAt is copied into the message verbatim.
        val request = Web3LoginRequest("dapp.example", address, "https://dapp.example", nonce = "12345678", issuedAt = "T0")
        val plain = "dapp.example wants you to sign in with your Ethereum account:\n$address\n\nSign in to continue.\n\n" +
            "URI: https://dapp.example\nVersion: 1\nChain ID: 1\nNonce: 12345678\nIssued At: T0"
        assertEquals(plain, Web3Login.buildSiweMessage(request))
        // Optional fields are appended in this fixed order, with each resource on its own "- "
        // line.
        assertEquals("$plain\nExpiration Time: E\nNot Before: N\nRequest ID: R\nResources:\n- a\n- b",
            Web3Login.buildSiweMessage(request.copy(expirationTime = "E", notBefore = "N", requestId = "R", resources = listOf("a", "b"))))
        // An address missing 0x, a blank domain, an empty URI and a 7-character nonce are each
        // refused.
        listOf(request.copy(address = address.drop(2)), request.copy(domain = " "), request.copy(uri = ""), request.copy(nonce = "1234567"))
            .forEach { assertThrows(IllegalArgumentException::class.java) { Web3Login.buildSiweMessage(it) } }

        val signature = "0x" + "ab".repeat(65)
        // A result passes when the message contains the address ignoring case and the signature is
        // 0x plus 130 hex digits. Removing a digit or the prefix fails.
        assertEquals(listOf(true, false, false, false), listOf(
            Web3LoginResult(address, plain.lowercase(), signature),
            Web3LoginResult(address, "no address", signature),
            Web3LoginResult(address, plain, signature.dropLast(1)),
            Web3LoginResult(address, plain, "ab".repeat(66))
        ).map(Web3Login::isStructurallyValidResult))
    }

    @Test
    fun sendRequestThroughAnIntentAndAssetIds() {
        // The raw id is trimmed before it is recognized.
        val usdc = TrustWalletAsset.fromRaw(" c60_t0xA0b86991c6218b36c1d19d4a2e9eb0ce3606eB48 ")
        val request = TrustWalletSendRequest(address, BigDecimal("1E+3"), "memo", usdc, "trust://send")
        val intent = request.putInto(Intent())
        assertEquals("1000", intent.getStringExtra(EXTRA_AMOUNT))
        // The amount is written in plain form, "1000". The expected value is rebuilt as
        // BigDecimal("1000") because BigDecimal equality depends on scale and 1E+3 has a different
        // one.
        assertEquals(request.copy(amount = BigDecimal("1000")), TrustWalletSendRequest.fromIntent(intent))
        // A blank recipient yields no request.
        assertNull(TrustWalletSendRequest.fromIntent(Intent().putExtra(EXTRA_RECIPIENT_ADDRESS, " ")))
        val loose = TrustWalletSendRequest.fromIntent(Intent().putExtra(EXTRA_RECIPIENT_ADDRESS, address).putExtra(EXTRA_AMOUNT, "ten"))!!
        // An unparseable amount becomes null, the asset falls back to c60, and the source URI is
        // empty.
        assertEquals(listOf(null, "c60", ""), listOf(loose.amount, loose.asset.raw, loose.sourceUri))

        assertEquals("c60_t0xA0b86991c6218b36c1d19d4a2e9eb0ce3606eB48" to "USDC", usdc.raw to usdc.symbol)
        val token = TrustWalletAsset.fromRaw("c60_t0x" + "1".repeat(40))
        // An unlisted 40-hex contract is labelled ERC20 and is not native.
        assertEquals(listOf("ERC20", "0x" + "1".repeat(40), false), listOf(token.symbol, token.tokenContract, token.isNativeAsset))
        // No id, a short contract, or a different coin prefix all fall back to the native c60 ETH
        // asset.
        listOf(null, "c60_t0x123", "c61_t0x" + "1".repeat(40)).map(TrustWalletAsset::fromRaw)
            .forEach { assertEquals(listOf("c60", "ETH", true), listOf(it.raw, it.symbol, it.isNativeAsset)) }
    }
}

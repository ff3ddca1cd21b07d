/*
 * Unit-tests the Ethereum payment protocol helpers without any UI: the text codecs for NFC
 * request, ack and receipt messages, preference cleanup, and USD, wei and gas arithmetic. Each
 * codec must round-trip exactly and must return null, not throw, on tampered or malformed text.
 */
package com.dorvotor.diamondwallet

import android.content.Context
import java.math.BigDecimal
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class GlobalProtocolTest {
    private val sender = "0x9858EfFD232B4033E47d90003D41EC34EcaEda94"
    private val hash = "0x" + "ab".repeat(32)
    /**
     * Fixed request reused by the codec and storage tests.
     */
    private val request = DiamondPaymentRequest("SESSION-01", BigInteger("5000000000000000"), 1000, sender, 2_000_000_000, 1)

    @Test
    fun codecsRoundTripAndRejectTamperedPayloads() {
        val encoded = encodePaymentRequest(request)
        // Surrounding whitespace is trimmed before parsing.
        assertEquals(request, parsePaymentRequest(" $encoded\n"))
        // A changed session id case, a zero amount, an extra field and the wrong message prefix
        // each make parsing fail.
        assertNull(parsePaymentRequest(encoded.replace("SESSION-01", "session-01")))
        assertNull(parsePaymentRequest(encoded.replace("|5000000000000000|", "|0|")))
        assertNull(parsePaymentRequest("$encoded|x"))
        assertNull(parsePaymentRequest(encoded.replace(PAYMENT_REQUEST_PREFIX, PAYMENT_ACK_PREFIX)))

        val ack = DiamondPaymentAck("SESSION-01", request.amountWei, sender.lowercase(), 2)
        assertEquals(ack, parsePaymentAck(encodePaymentAck(ack)))
        // A receiver address that is too short cannot be parsed back.
        assertNull(parsePaymentAck(encodePaymentAck(ack.copy(receiverAddress = "0x1234"))))

        val receipt = DiamondPaymentReceipt("SESSION-01", request.amountWei, sender.lowercase(), hash, hash, 3)
        assertEquals(receipt, parsePaymentReceipt(encodePaymentReceipt(receipt)))
        // A hash one hex digit short is rejected.
        assertNull(parsePaymentReceipt(encodePaymentReceipt(receipt.copy(serviceTxHash = hash.dropLast(1)))))
        assertTrue(matchesIncomingReceipt(request, receipt, sender))
        // A receipt only matches when its amount equals the request's amount.
        assertFalse(matchesIncomingReceipt(request, receipt.copy(amountWei = BigInteger.TEN), sender))
    }

    @Test
    fun storageWipesACorruptRequestAndTrustClearingKeepsTheSend() {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_WALLET_ADDRESS, sender).putString(KEY_OUTGOING, encodePaymentRequest(request))
            .putString(KEY_PENDING_TRUST_ADDRESS, sender).putString(KEY_SIGNED_PAYMENT_HASH, hash).commit()
        initializeDiamondStorage(prefs)
        // Trust clearing removes the pending trust and signed-payment keys but keeps the wallet
        // address and the outgoing send.
        clearTrustSettlementState(prefs.edit()).commit()
        assertEquals(setOf(KEY_WALLET_ADDRESS, KEY_OUTGOING), prefs.all.keys)

        // A corrupt outgoing payload makes initialization wipe it together with the ack session,
        // keeping only the address.
        prefs.edit().putString(KEY_OUTGOING, "DWETH1|broken").putString(KEY_ACK_SESSION, "SESSION-01").commit()
        initializeDiamondStorage(prefs)
        assertEquals(setOf(KEY_WALLET_ADDRESS), prefs.all.keys)
        assertEquals(sender, walletAddress(prefs))
    }

    @Test
    fun conversionsRoundDownAndGasCoversBothTransfers() {
        // $10 at $2,000 per ETH is exactly 0.005 ETH.
        assertEquals(BigInteger("5000000000000000"), EthereumClient.usdAmountToWei(BigDecimal("10.00"), 2_000_000_000))
        assertEquals(BigInteger("1559375000000000"), EthereumClient.usdCentsToWei(499, 3_200_000_000))
        // $1 at $3,000 is 0.000333… ETH, truncated in wei. Converting back gives 99.99… cents,
        // floored to 99. The ETH string keeps six decimals.
        assertEquals(BigInteger("333333333333333"), EthereumClient.usdCentsToWei(100, 3_000_000_000))
        assertEquals(99L, EthereumClient.weiToUsdCents(BigInteger("333333333333333"), 3_000_000_000))
        assertEquals("0.000333", EthereumClient.weiToEthString(BigInteger("333333333333333")))
        val gas = GasQuote(BigInteger.valueOf(20), BigInteger.valueOf(2), BigInteger.valueOf(42), 2)
        // Two 21,000-gas transfers: 42,000 × (20 + 2) = 924,000 and 42,000 × 42 = 1,764,000.
        assertEquals(listOf(BigInteger.valueOf(924_000), BigInteger.valueOf(1_764_000)), listOf(gas.estimatedTotalWei, gas.maximumTotalWei))
        // The signed-transaction hex must have an even number of digits.
        assertTrue(EthereumClient.isSignedTransaction("0x02ab") && !EthereumClient.isSignedTransaction("0x02a"))
    }
}

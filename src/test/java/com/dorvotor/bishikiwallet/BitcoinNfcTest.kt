/*
 * Tests the NFC payment between two phones on one host. The sender's card-emulation service offers
 * a request, the receiver taps and returns an ack naming its address, and the sender approves with
 * a biometric, broadcasts to the host's Bitcoin node and settles after a block. Other tests write
 * crafted requests and receipts straight into the card's preferences, or send it raw APDUs, and
 * check the exact refusal each side gives. One test stops the node between signing and broadcast
 * and then retries. Each wait counts `Host.calls()` first, so it only matches page events raised
 * after that action.
 */
package com.dorvotor.bishikiwallet

import android.content.Context
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import start.Host
import start.Phones

@RunWith(RobolectricTestRunner::class)
class BitcoinNfcTest {
    private val other = "1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2"
    private val receiver = "bc1qar0srrr7xfkvy5l643lydnw9re59gtzzwf5mdq"
    private val now = System.currentTimeMillis()
    /**
     * The shared request. Tests copy it with one field changed, so each refusal is caused by that
     * field alone.
     */
    private val request = BishikiPaymentRequest("SESSION-0001", 100_000, 6500, other, 65_000_000_000, now)

    /**
     * Every test that pairs phones starts from a fresh `Host.prepare()`. The first phone wraps the
     * launched screen, and the second phone is the receiver.
     */
    private fun pair(): Pair<Phones.Phone, Phones.Phone> {
        Host.prepare()
        return Phones.first(Host.launch().get(), 1_000_000) to Phones.second()
    }

    /**
     * Taking the call count before the action makes the wait return the first
     * `bishikiNativeStatus` raised by this action, not one left over from an earlier step.
     */
    private fun status(action: () -> Unit): String {
        val before = Host.calls().size
        action()
        return Host.await("bishikiNativeStatus", after = before).getString("message")
    }

    /**
     * Reads only history entry 0 and compares the four fields in a fixed order.
     */
    private fun history(phone: Phones.Phone): List<String> = phone.state().getJSONArray("history").getJSONObject(0)
        .let { e -> listOf("type", "transactionHash", "counterparty", "settlementStatus").map(e::getString) }

    @Test
    fun sendsOverNfcAndSettles() {
        val (a, b) = pair()
        val ready = Phones.request(a, b, 2500)
        assertEquals(b.address, ready.getString("receiverAddress"))
        assertEquals(listOf(ready.getString("sessionId"), b.address), a.state().let { listOf(it.getString("ackSession"), it.getString("ackReceiver")) })

        val txid = Phones.approve(a, ready.getString("sessionId")).getString("paymentTxHash")
        // Only the first two outputs are checked, in order: the receiver's, then the service fee
        // address's. Any later output is not checked.
        assertEquals(listOf(b.address to 38461L, SERVICE_FEE_ADDRESS to 7677L), Host.server.bitcoinOutputs(txid).take(2))
        assertEquals(txid, a.prefs.getString(KEY_RECEIPT_PAYMENT_TX, ""))

        // A block is mined before `settle`, so the sender's settlement can see the payment
        // confirmed.
        Host.server.mineBlock()
        Phones.settle(a)
        assertEquals(listOf("sent", txid, b.address, "settled"), history(a))
    }

    @Test
    fun receivesTheReceiptAndVerifiesItOnChain() {
        val (a, b) = pair()
        val txid = Phones.approve(a, Phones.request(a, b, 2500).getString("sessionId")).getString("paymentTxHash")
        Host.server.mineBlock()
        Phones.settle(a)

        val before = Host.calls().size
        // After settlement the receiver taps the sender's card again, which lets it read the
        // receipt and confirm the same txid on its side.
        Phones.tap(b.screen, a.card)
        assertEquals(txid, Host.await("bishikiIncomingConfirmed", after = before).getString("paymentTxHash"))
        assertEquals(listOf("received", txid, a.address, "settled"), history(b))
        assertEquals(listOf("sent", txid, b.address, "settled"), history(a))
        assertFalse(b.state().getBoolean("incomingSettlementPending"))
    }

    @Test
    fun receiverRefusesBadRequestsAndReceipts() {
        Host.prepare()
        val b = Phones.second()
        // The card service is built on its own, with no sender phone. Each offer or receipt is
        // written into its preferences and then read by the receiver's tap.
        val card = Robolectric.buildService(BishikiHceService::class.java).create().get()
        val prefs = card.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        b.call("setReceiveEnabled", true)
        fun offer(request: BishikiPaymentRequest) = status {
            prefs.edit().putString(KEY_OUTGOING, encodePaymentRequest(request)).commit()
            Phones.tap(b.screen, card)
        }
        fun receipt(amountSats: Long, txid: String) = status {
            prefs.edit().remove(KEY_OUTGOING).putString(KEY_RECEIPT_SESSION, request.sessionId)
                .putLong(KEY_RECEIPT_AMOUNT_SATS, amountSats).putString(KEY_RECEIPT_RECEIVER, b.address)
                .putString(KEY_RECEIPT_PAYMENT_TX, txid).putLong(KEY_RECEIPT_TS, now).commit()
            Phones.tap(b.screen, card)
        }

        // The request is 11 minutes old. It is refused as expired, and no ack session is stored.
        assertEquals("This NFC payment request expired. Ask the sender to create a new one.", offer(request.copy(timestamp = now - 11 * 60_000)))
        assertEquals("A wallet cannot send BTC to itself over NFC.", offer(request.copy(senderAddress = b.address)))
        // The request is refused because 6600 cents does not match the request's amount of sats;
        // none of the three refusals writes an ack, as the `assertNull` below checks.
        assertEquals("The BTC/USD value moved or does not match the NFC request. Start the payment again.", offer(request.copy(amountUsdCents = 6600)))
        assertNull(prefs.getString(KEY_ACK_SESSION, null))
        assertEquals("Recipient address delivered. The sender must review and approve on-chain fees.", offer(request))
        assertEquals(b.address, prefs.getString(KEY_ACK_RECEIVER, ""))

        // This funding pays `other`, not the receiver. The first receipt differs from the
        // request's 100_000 sats by one sat, so it fails the match. The second matches in amount
        // but fails the on-chain check.
        val unrelated = Host.server.fundBitcoin(other, 100_000)
        assertEquals("Rejected: this receipt does not match the pending NFC payment.", receipt(99_999, unrelated))
        assertEquals("Rejected: Bitcoin did not confirm the matching recipient transaction.", receipt(100_000, unrelated))
        assertFalse(b.state().getBoolean("incomingSettlementPending"))
    }

    @Test
    fun cardRecordsOnlyAnAckMatchingItsRequest() {
        Host.prepare()
        val card = Robolectric.buildService(BishikiHceService::class.java).create().get()
        val prefs = card.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.edit().putString(KEY_OUTGOING, encodePaymentRequest(request)).commit()
        // Builds a short APDU: CLA 0, then `INS_ACK_SEND`, P1 and P2 as 0, and the ack's length as
        // Lc, followed by the encoded ack. The card's reply bytes are compared as a list.
        fun ack(ack: BishikiPaymentAck) = encodePaymentAck(ack).toByteArray()
            .let { card.processCommandApdu(byteArrayOf(0, INS_ACK_SEND.toByte(), 0, 0, it.size.toByte()) + it, null).toList() }
        val good = BishikiPaymentAck(request.sessionId, request.amountSats, receiver, now)

        // Each bad ack changes one field: another session, the sender's own address as receiver,
        // or a timestamp 11 minutes old. All three get `FAIL` and store nothing.
        for (bad in listOf(good.copy(sessionId = "SESSION-0002"), good.copy(receiverAddress = other), good.copy(timestamp = now - 11 * 60_000))) {
            assertEquals(FAIL.toList(), ack(bad))
        }
        assertNull(prefs.getString(KEY_ACK_SESSION, null))
        assertEquals(OK.toList(), ack(good))
        assertEquals(listOf(receiver, now.toString()), listOf(prefs.getString(KEY_ACK_RECEIVER, ""), prefs.getLong(KEY_ACK_TS, 0).toString()))
    }

    @Test
    fun senderCancelsBeforeSigningAndRetriesAFailedBroadcast() {
        val (a, b) = pair()
        Phones.request(a, b, 2500)
        // Cancelling before signing clears both the send session and the ack session. A later tap
        // then finds no request.
        a.call("cancelPendingPayment")
        assertEquals(listOf("", ""), a.state().let { listOf(it.getString("sendSession"), it.getString("ackSession")) })
        assertEquals("No GTA VI Bitcoin Wallet payment request was found.", status { Phones.tap(b.screen, a.card) })

        val ready = Phones.request(a, b, 2500)
        var before = Host.calls().size
        a.call("confirmPendingPayment", ready.getString("sessionId"))
        Host.approveBiometric()
        // A's worker signs, then waits to tell its page: the node goes away before the broadcast.
        synchronized(Looper.getMainLooper().queue) {
            val deadline = System.currentTimeMillis() + 30_000
            while (a.prefs.getString(KEY_SIGNED_PAYMENT_RAW, null) == null) {
                check(System.currentTimeMillis() < deadline)
                Thread.sleep(5)
            }
            Host.server.stop()
        }
        // The `finally` block restarts the node even when an assertion here fails, so the retry
        // below has a node to reach.
        val pending = try {
            Phones.ended("bishikiSettlementPending", before).also {
                assertFalse(it.getBoolean("paymentAccepted"))
                assertEquals("A signed Bitcoin settlement cannot be cancelled. Retry it when online.", status { a.call("cancelPendingPayment") })
            }
        } finally {
            Host.server.start()
        }

        before = Host.calls().size
        a.call("retryPendingSettlement")
        val txid = Host.await("bishikiPaymentBroadcast", after = before).getString("paymentTxHash")
        // The retry broadcasts the same hash as the pending settlement, so it sends the stored
        // signed transaction, not a new signature.
        assertEquals(pending.getString("paymentTxHash"), txid)
        assertEquals(b.address to 38461L, Host.server.bitcoinOutputs(txid).first())
    }

    @Test
    fun protocolPayloadsParseOnlyWhenWellFormed() {
        assertEquals(request, parsePaymentRequest(encodePaymentRequest(request)))
        // A lower-case session id, a `tb1` testnet address, and a trailing extra field are each
        // refused. The same holds below for a txid ending in non-hex "zz" and for an ack of 0
        // sats.
        assertNull(parsePaymentRequest(encodePaymentRequest(request.copy(sessionId = "session-0001"))))
        assertNull(parsePaymentRequest(encodePaymentRequest(request.copy(senderAddress = "tb1qw508d6qejxtdg4y5r3zarvary0c5xw7kxpjzsx"))))
        assertNull(parsePaymentRequest(encodePaymentRequest(request) + "|1"))
        val receipt = BishikiPaymentReceipt(request.sessionId, request.amountSats, other, "ab".repeat(32), now)
        assertEquals(receipt, parsePaymentReceipt(encodePaymentReceipt(receipt)))
        assertNull(parsePaymentReceipt(encodePaymentReceipt(receipt.copy(transactionId = "ab".repeat(31) + "zz"))))
        assertNull(parsePaymentAck(encodePaymentAck(BishikiPaymentAck(request.sessionId, 0, other, now))))
    }
}

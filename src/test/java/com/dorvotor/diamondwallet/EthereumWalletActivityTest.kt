/*
 * Exercises the Ethereum wallet screen and its NFC payment flow under Robolectric. Host launches
 * activities and approves biometrics, EthereumHost wraps the bridge, reply runs an action and
 * returns the payload of the named callback, and Host.server acts as the chain. Tests cover
 * create, reveal and import, switching to Bitcoin, refresh in USD, export, a two-phone NFC send
 * that settles on both sides, and paying an incoming TrustWalletSendRequest. Every payment is
 * checked on the server as exactly two transfers from the wallet: the payment first, then the
 * service fee.
 */
package com.dorvotor.diamondwallet

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.dorvotor.bishikiwallet.BitcoinWalletActivity
import com.dorvotor.gtavi.ps5wallet.LauncherActivity
import com.dorvotor.trustwalletfi.TrustWalletAsset
import com.dorvotor.trustwalletfi.TrustWalletSendRequest
import java.math.BigDecimal
import java.math.BigInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import start.BitcoinHost
import start.EthereumHost
import start.EthereumHost.call
import start.EthereumHost.reply
import start.Host
import start.Phones

@RunWith(RobolectricTestRunner::class)
class EthereumWalletActivityTest {
    /**
     * Recipient address distinct from any wallet the tests create.
     */
    private val other = "0x00000000219ab540356cBB839Cbe05303d7705Fa"
    /**
     * 4.99 / 3,200 = 0.001559375 ETH.
     */
    private val serviceFeeWei = BigInteger("1559375000000000") // $4.99 at $3,200 per ETH

    /**
     * Each test starts from fresh host state.
     */
    @Before fun prepare() = Host.prepare()

    private fun message(function: String, action: () -> Unit) = reply(function, action).getString("message")

    /**
     * Matches the sender case-insensitively and returns (lowercased recipient, value) pairs in
     * server order.
     */
    private fun sentBy(address: String) =
        Host.server.ethTransactions().filter { it.from.equals(address, true) }.map { it.to.lowercase() to it.valueWei }

    @Test
    fun unlocksCreatesRevealsImportsAndSwitchesToBitcoin() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // Opens the Ethereum screen directly. The same biometric unlock helper used for Bitcoin
        // applies here.
        val screen = Host.open(Intent(app, EthereumWalletActivity::class.java)).get()
        Host.pageLoaded(screen)
        assertEquals(View.INVISIBLE, Host.webView(screen).visibility)
        BitcoinHost.unlock(screen)
        assertEquals(View.VISIBLE, Host.webView(screen).visibility)
        Host.await("diamondWalletSetupRequired")
        val created = EthereumHost.createWallet(screen)

        call(screen, "revealRecoveryPhrase")
        Host.approveBiometric()
        val phrase = (shadowOf(BitcoinHost.dialog("Recovery phrase")).view as TextView).text.toString()
        assertEquals(12, phrase.split(" ").size)
        // The vault's credential address is lowercase, so the created address is compared after
        // lowercasing.
        assertEquals(created.lowercase(), EthereumWalletVault.credentialsForMnemonic(phrase).address)

        val imported = reply("diamondWalletImported") {
            EthereumHost.importPhrase(screen, List(11) { "abandon" }.joinToString(" ") + " about")
        }.getString("address")
        // The checksummed address derived from the standard test phrase.
        assertEquals("0x9858EfFD232B4033E47d90003D41EC34EcaEda94", imported)
        // A phrase with a bad checksum is refused, and the imported wallet stays in place.
        val error = message("diamondWalletOperationFailed") {
            EthereumHost.importPhrase(screen, List(12) { "abandon" }.joinToString(" "))
        }
        assertEquals("That recovery phrase is not a valid BIP-39 phrase.", error)
        assertEquals(imported, EthereumHost.state(screen).getString("address"))

        call(screen, "switchChain", "BITCOIN")
        assertEquals(BitcoinWalletActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertEquals(BitcoinWalletActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }

    @Test
    fun refreshShowsBalanceAndUsdValue() {
        val screen = EthereumHost.open()
        // Creates the wallet already funded with 1.5 ETH.
        val address = EthereumHost.createWallet(screen, BigInteger("1500000000000000000"))
        val before = Host.calls().size
        call(screen, "refreshWallet")
        val update = EthereumHost.refreshed(before)
        assertEquals(listOf(address, "1500000000000000000", "1.5"), listOf("address", "balanceWei", "balanceEth").map(update::getString))
        // 1.5 ETH × $3,200 = $4,800, or 480,000 cents. 3,200,000,000 micro-dollars is $3,200.
        assertEquals(480_000L, update.getLong("balanceUsdCents"))
        assertEquals(3_200_000_000L, update.getLong("usdMicrosPerEth"))
    }

    @Test
    fun exportsWithTheServiceFeeTransfer() {
        val screen = EthereumHost.open()
        val address = EthereumHost.createWallet(screen, EthereumHost.ONE_ETH)
        fun quote(to: String, eth: String) = call(screen, "quoteExport", to, eth)
        // "0x12345" is too short to be an address.
        assertEquals("Enter a valid Ethereum mainnet address.", message("diamondExportFailed") { quote("0x12345", "0.1") })
        assertEquals("The export address is this wallet.", message("diamondExportFailed") { quote(address, "0.1") })
        // 0.998 + 0.001559375 fee + 0.001764 maximum gas = 1.001323375 ETH, which exceeds the 1
        // ETH balance.
        assertEquals(
            "Insufficient ETH for the export, \$4.99 service fee, and maximum network gas.",
            message("diamondExportFailed") { quote(other, "0.998") }
        )

        val ready = reply("diamondExportReady") { quote(other, "0.1") }
        assertEquals(listOf("499", "$serviceFeeWei", SERVICE_FEE_ADDRESS, "0.001764"),
            listOf("serviceFeeUsdCents", "serviceFeeWei", "serviceFeeAddress", "networkFeeMaxEth").map(ready::getString))
        // Nothing is broadcast until the biometric prompt is approved.
        val broadcast = reply("diamondExportBroadcast") {
            call(screen, "confirmExport")
            Host.approveBiometric()
        }
        // 0.1 ETH goes out as 10^17 wei in its own transfer, followed by a separate fee transfer.
        assertEquals(listOf(other.lowercase() to BigInteger.TEN.pow(17), SERVICE_FEE_ADDRESS.lowercase() to serviceFeeWei), sentBy(address))
        // The callback reports the hashes in the same order the server received the transactions.
        assertEquals(
            listOf(broadcast.getString("paymentTxHash"), broadcast.getString("serviceTxHash")),
            Host.server.ethTransactions().filter { it.from.equals(address, true) }.map { it.hash }
        )
        assertEquals("exported", EthereumHost.state(screen).getJSONArray("history").getJSONObject(0).getString("type"))
    }

    @Test
    fun sendsAndReceivesOverNfcBetweenTwoPhones() {
        // Phone a is a funded sender. Phone b is a second device with its own wallet.
        val a = EthereumHost.open()
        val sender = EthereumHost.createWallet(a, EthereumHost.ONE_ETH)
        val b = EthereumHost.second()
        val receiver = EthereumHost.state(b).getString("address")

        // Prepares a $25.00 (2500-cent) send. Quoting fails until a receiver has answered over
        // NFC.
        reply("diamondSendPrepared") { call(a, "prepareNfcSend", "2500") }
        assertEquals("Waiting for the receiving GTA VI Ethereum Wallet.", message("diamondSendFailed") { call(a, "quotePendingPayment") })
        // The outgoing request is stored under KEY_OUTGOING. Parsing it gives the session id and
        // amount that a valid ack must echo.
        val request = parsePaymentRequest(a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_OUTGOING, "")!!)!!
        val card = EthereumHost.card(a)
        // An ack claiming 1 wei does not match the request amount, so the card answers with status
        // bytes 6F 00.
        val wrongAck = encodePaymentAck(DiamondPaymentAck(request.sessionId, BigInteger.ONE, receiver, System.currentTimeMillis())).toByteArray()
        assertEquals(listOf(0x6f.toByte(), 0), card.processCommandApdu(byteArrayOf(0, INS_ACK_SEND.toByte(), 0, 0, wrongAck.size.toByte()) + wrongAck, null).toList())

        val ready = EthereumHost.request(a, b, 2500)
        assertEquals(receiver, ready.getString("receiverAddress"))
        // $25 at $3,200 per ETH is 0.0078125 ETH.
        assertEquals(EthereumClient.usdCentsToWei(2500, 3_200_000_000L).toString(), ready.getString("amountWei"))
        // Confirming with any session id other than the one quoted is refused, even after
        // biometric approval.
        assertEquals("The payment session changed. Review it again.", message("diamondSendFailed") {
            call(a, "confirmPendingPayment", "OTHER-SESSION")
            Host.approveBiometric()
        })
        val broadcast = EthereumHost.approve { call(a, "confirmPendingPayment", ready.getString("sessionId")) }
        val hashes = listOf("paymentTxHash", "serviceTxHash").map(broadcast::getString)
        assertEquals(listOf(receiver.lowercase() to request.amountWei, SERVICE_FEE_ADDRESS.lowercase() to serviceFeeWei), sentBy(sender))

        // Once a block is mined, refreshing reports settlement with the same two hashes.
        Host.server.mineBlock()
        assertEquals(hashes, reply("diamondPaymentSettled") { call(a, "refreshWallet") }.let { s -> listOf("paymentTxHash", "serviceTxHash").map(s::getString) })
        // Tapping b against a's card hands b the receipt. b stores the payment hash, records it as
        // received, and a clears its pending settlement.
        val confirmed = reply("diamondIncomingConfirmed") { Phones.tap(b, EthereumHost.card(a)) }
        assertEquals(hashes, listOf("paymentTxHash", "serviceTxHash").map(confirmed::getString))
        assertEquals(hashes[0], b.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_COMPLETED_RECEIVE_PAYMENT_TX, ""))
        assertEquals("received", EthereumHost.state(b).getJSONArray("history").getJSONObject(0).getString("type"))
        assertFalse(EthereumHost.state(a).getBoolean("settlementPending"))
    }

    @Test
    fun paysATrustWalletSendRequest() {
        val address = EthereumHost.createWallet(EthereumHost.open(), EthereumHost.ONE_ETH)
        // Asks for $12.50 to other, using the native asset id.
        val extras = TrustWalletSendRequest(other, BigDecimal("12.50"), "memo", TrustWalletAsset.fromRaw("c60"), "trust://send")
        val screen = EthereumHost.open(extras.putInto(Intent()))
        assertEquals(listOf(other, "12.50"), EthereumHost.state(screen).let { s -> listOf(s.getString("trustAddress"), s.getString("trustAmountUsd")) })

        val ready = reply("diamondTrustReady") { call(screen, "quoteTrustPayment") }
        // 12.50 / 3,200 = 0.00390625 ETH.
        val amountWei = EthereumClient.usdAmountToWei(BigDecimal("12.50"), 3_200_000_000L)
        assertEquals(listOf("$amountWei", "$serviceFeeWei", "1250"), listOf("amountWei", "serviceFeeWei", "amountUsdCents").map(ready::getString))
        EthereumHost.approve { call(screen, "confirmTrustPayment") }
        assertEquals(SIGNED_PAYMENT_ORIGIN_TRUST, EthereumHost.state(screen).getString("settlementOrigin"))
        assertEquals(listOf(other.lowercase() to amountWei, SERVICE_FEE_ADDRESS.lowercase() to serviceFeeWei), sentBy(address))

        Host.server.mineBlock()
        // The settlement callback keeps the trust origin.
        assertEquals(SIGNED_PAYMENT_ORIGIN_TRUST, reply("diamondPaymentSettled") { call(screen, "refreshWallet") }.getString("origin"))
        val prefs = screen.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // After settlement, every pending_trust_ and signed_ preference key has been removed.
        assertTrue(prefs.all.keys.none { it.startsWith("pending_trust_") || it.startsWith("signed_") })

        // An intent with an amount but no recipient yields no request, so the trust fields stay
        // empty.
        val ignored = EthereumHost.open(Intent().putExtra(TrustWalletSendRequest.EXTRA_AMOUNT, "5"))
        assertEquals("", EthereumHost.state(ignored).getString("trustAddress"))
    }
}

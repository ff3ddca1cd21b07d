// The Ethereum wallet screen's jobs, run from the start with -Djob=EthereumJobs.<job>: the start opens
// the Bitcoin screen, whose page switches to Ethereum; then the page's bridge calls and the stand-in chain.
package start

import android.app.Activity
import android.content.Intent
import android.widget.TextView
import com.dorvotor.diamondwallet.DiamondPaymentRequest
import com.dorvotor.diamondwallet.EthereumClient
import com.dorvotor.diamondwallet.encodePaymentRequest
import com.dorvotor.diamondwallet.parsePaymentRequest
import com.dorvotor.trustwalletfi.TrustWalletAsset
import com.dorvotor.trustwalletfi.TrustWalletSendRequest
import java.math.BigDecimal
import java.math.BigInteger
import org.robolectric.Shadows.shadowOf
import start.EthereumHost.call
import start.EthereumHost.reply

/**
 * Each job switches from the Bitcoin screen the start opened to the Ethereum screen, or calls the
 * client's helpers directly, and prints what the page and the ledger show.
 */
object EthereumJobs {
    /**
     * Second address, used as the send target in the export and trust jobs.
     */
    private const val OTHER = "0x00000000219ab540356cBB839Cbe05303d7705Fa"

    /**
     * reply counts the calls before running action, so only a call to function made by action, or
     * after it, is printed.
     */
    private fun page(function: String, action: () -> Unit) = println("page <- $function ${reply(function, action)}")

    /**
     * Lists the ledger's transactions sent from address, matching without regard to case so that
     * one address written in different cases still matches.
     */
    private fun ledger(address: String) = Host.server.ethTransactions().filter { it.from.equals(address, true) }
        .forEach { println("ledger: ${it.hash} ${it.from} -> ${it.to} ${it.valueWei} wei, block ${it.blockNumber}") }

    fun unlock(screen: Activity) {
        val eth = EthereumHost.switchFrom(screen)
        println("Opened ${eth.javaClass.name}, unlocked, page visible: ${Host.webView(eth).isShown}")
        // Without after, the await returns the latest state push of the whole run.
        println("page <- diamondNativeStateChanged ${Host.await("diamondNativeStateChanged")}")
    }

    fun wallet(screen: Activity) {
        val eth = EthereumHost.switchFrom(screen)
        println("Created ${EthereumHost.createWallet(eth)}")
        call(eth, "revealRecoveryPhrase")
        Host.approveBiometric()
        println("Recovery phrase dialog: ${(shadowOf(BitcoinHost.dialog("Recovery phrase")).view as TextView).text.split(' ').size} words")
        // Unlike the Bitcoin job, this does not wait for the refresh after the import; it waits
        // only for the import or failure reply.
        page("diamondWalletImported") { EthereumHost.importPhrase(eth, List(11) { "abandon" }.joinToString(" ") + " about") }
        page("diamondWalletOperationFailed") { EthereumHost.importPhrase(eth, "abandon wallet phrase that is not valid") }
        call(eth, "switchChain", "BITCOIN")
        // The switch only records the started intent; opening it gives the Bitcoin screen, and
        // switchFrom goes back and unlocks Ethereum again.
        val bitcoin = Host.open(shadowOf(eth).nextStartedActivity).get()
        println("Switched to ${bitcoin.javaClass.name}; back to ${EthereumHost.switchFrom(bitcoin).javaClass.name}")
    }

    fun refresh(screen: Activity) {
        val eth = EthereumHost.switchFrom(screen)
        // createWallet funds 1.5 × 10^18 wei (1.5 ETH, with ONE_ETH = 10^18) only after its first
        // refresh has ended, so the refresh below is the first to see the balance.
        val address = EthereumHost.createWallet(eth, BigInteger("1500000000000000000"))
        println("Stand-in funded $address with 1.5 ETH")
        val before = Host.calls().size
        call(eth, "refreshWallet")
        println("page <- diamondWalletUpdated ${EthereumHost.refreshed(before)}")
    }

    /**
     * With 10^18 wei funded, the address "0x12345" is far shorter than the 40 hex digits of an
     * address, 0.998 ETH of the 1 ETH is expected to fail, and 0.1 ETH to be ready.
     */
    fun export(screen: Activity) {
        val eth = EthereumHost.switchFrom(screen)
        val address = EthereumHost.createWallet(eth, EthereumHost.ONE_ETH)
        page("diamondExportFailed") { call(eth, "quoteExport", "0x12345", "0.1") }
        page("diamondExportFailed") { call(eth, "quoteExport", OTHER, "0.998") }
        page("diamondExportReady") { call(eth, "quoteExport", OTHER, "0.1") }
        // Confirming and approving run in one action, so the broadcast is awaited only after both.
        page("diamondExportBroadcast") { call(eth, "confirmExport"); Host.approveBiometric() }
        ledger(address)
    }

    /**
     * Phone A gets 1 ETH and asks phone B for 2500 cents ($25.00); asking A for a quote before any
     * request exists is expected to fail.
     */
    fun nfc(screen: Activity) {
        val a = EthereumHost.switchFrom(screen)
        val sender = EthereumHost.createWallet(a, EthereumHost.ONE_ETH)
        val b = EthereumHost.second()
        println("Phone A $sender, phone B ${EthereumHost.state(b).getString("address")}")
        page("diamondSendFailed") { call(a, "quotePendingPayment") }
        val ready = EthereumHost.request(a, b, 2500)
        println("B acked, A reviews: $ready")
        // The session id from A's review names the payment A confirms; approve also waits for the
        // ledger check after the broadcast.
        println("Broadcast: ${EthereumHost.approve { call(a, "confirmPendingPayment", ready.getString("sessionId")) }}")
        ledger(sender)
        // A block must be mined before A's refresh reports the payment as settled.
        println("Block ${Host.server.mineBlock()} mined")
        page("diamondPaymentSettled") { call(a, "refreshWallet") }
        // B taps A a second time to get the confirmation of the incoming payment.
        page("diamondIncomingConfirmed") { Phones.tap(b, EthereumHost.card(a)) }
        println("History on B: ${EthereumHost.state(b).getJSONArray("history")}")
    }

    /**
     * Funds a wallet, then opens the Ethereum screen with a send request in its intent extras,
     * quotes and pays it, and checks that a request without a recipient is ignored.
     */
    fun trust(screen: Activity) {
        val address = EthereumHost.createWallet(EthereumHost.switchFrom(screen), EthereumHost.ONE_ETH)
        val request = TrustWalletSendRequest(OTHER, BigDecimal("12.50"), null, TrustWalletAsset.fromRaw("c60"), "trust://send")
        val eth = EthereumHost.open(request.putInto(Intent()))
        println("Opened with the Trust request: ${EthereumHost.state(eth).let { it.getString("trustAddress") + " $" + it.getString("trustAmountUsd") }}")
        page("diamondTrustReady") { call(eth, "quoteTrustPayment") }
        println("Broadcast: ${EthereumHost.approve { call(eth, "confirmTrustPayment") }}")
        ledger(address)
        println("Block ${Host.server.mineBlock()} mined")
        page("diamondPaymentSettled") { call(eth, "refreshWallet") }
        // The intent carries only an amount of 5, with no recipient.
        val ignored = EthereumHost.open(Intent().putExtra(TrustWalletSendRequest.EXTRA_AMOUNT, "5"))
        println("A request without recipient leaves trustAddress \"${EthereumHost.state(ignored).getString("trustAddress")}\"")
    }

    /**
     * Runs offline, without the page: it round-trips a payment request through encoding and
     * parsing, then prints several unit conversions.
     */
    fun calls(screen: Activity) {
        // The wei amount comes from the same 2500 cents and price given in the other arguments, so
        // the request's fields agree.
        val request = DiamondPaymentRequest("SESSION-01", EthereumClient.usdCentsToWei(2500, 3_200_000_000), 2500,
            "0x9858EfFD232B4033E47d90003D41EC34EcaEda94", 3_200_000_000, System.currentTimeMillis())
        val encoded = encodePaymentRequest(request)
        println("Request $encoded parses back: ${parsePaymentRequest(encoded) == request}")
        // Replaces every "SESSION" in the encoded text, showing what parsing does with a lowercase
        // session id.
        println("Lowercase session parses: ${parsePaymentRequest(encoded.replace("SESSION", "session"))}")
        println("\$4.99 at \$3,200/ETH = ${EthereumClient.usdCentsToWei(499, 3_200_000_000)} wei")
        println("\$12.50 = ${EthereumClient.usdAmountToWei(BigDecimal("12.50"), 3_200_000_000)} wei")
        // 1.5 × 10^18 wei is converted both to cents at the same price and to an ETH string.
        println("1.5 ETH = ${EthereumClient.weiToUsdCents(BigInteger("1500000000000000000"), 3_200_000_000)} cents, " +
            EthereumClient.weiToEthString(BigInteger("1500000000000000000")) + " ETH")
    }
}

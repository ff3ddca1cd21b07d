/*
 * Drives the Bitcoin wallet screen under Robolectric through the Host and BitcoinHost helpers,
 * which launch the activity, approve biometric prompts and keep a log of page callbacks. Each test
 * unlocks a screen, calls BishikiNative bridge methods, then waits for the named callback and
 * reads its JSON payload. Host.calls() only grows, so a test stores its size before an action and
 * passes it as after= to skip older callbacks with the same name. The flows covered are unlock
 * gating, wallet create, reveal and import, refresh, receive and copy, export with a service fee,
 * and chain switching.
 */
package com.dorvotor.bishikiwallet

import android.app.Activity
import android.content.ClipboardManager
import android.nfc.cardemulation.CardEmulation
import android.view.View
import android.widget.TextView
import com.dorvotor.diamondwallet.EthereumWalletActivity
import com.dorvotor.gtavi.ps5wallet.LauncherActivity
import org.bitcoinj.base.SegwitAddress
import org.bitcoinj.params.MainNetParams
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import start.BitcoinHost
import start.Host

@RunWith(RobolectricTestRunner::class)
class BitcoinWalletActivityTest {
    /**
     * A mainnet address that is not the wallet's own, used as the export recipient.
     */
    private val other = "1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2"

    /**
     * Resets host state, launches and passes the biometric gate, so callers start on a usable
     * screen.
     */
    private fun unlocked(): Activity {
        Host.prepare()
        return BitcoinHost.unlock(Host.launch().get())
    }

    /**
     * Counting calls before the action keeps await from matching an older callback with the same
     * function name.
     */
    private fun failure(function: String, call: () -> Unit): String {
        val before = Host.calls().size
        call()
        return Host.await(function, after = before).getString("message")
    }

    @Test
    fun unlocksOnlyWithAStrongBiometric() {
        // Without an enrolled biometric, loading the page only shows an alert and never tells the
        // page the wallet state.
        Host.prepare(biometricEnrolled = false)
        val locked = Host.launch().get()
        Host.pageLoaded(locked)
        assertEquals("Strong biometric required", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertTrue(Host.calls().none { it.function == "bishikiNativeStateChanged" })

        Host.prepare()
        val screen = Host.launch().get()
        Host.pageLoaded(screen)
        // The web view stays hidden and no state is sent until the biometric is approved.
        // walletReady is false because no wallet exists yet.
        assertEquals(View.INVISIBLE, Host.webView(screen).visibility)
        assertTrue(Host.calls().none { it.function == "bishikiNativeStateChanged" })
        Host.approveBiometric()
        assertEquals(View.VISIBLE, Host.webView(screen).visibility)
        assertFalse(Host.await("bishikiNativeStateChanged").getBoolean("walletReady"))
    }

    @Test
    fun createsRevealsAndImportsTheWallet() {
        val screen = unlocked()
        Host.await("bishikiWalletSetupRequired")
        val created = BitcoinHost.createWallet(screen)

        // Revealing the phrase needs its own biometric approval. The phrase is read back from the
        // dialog's text.
        Host.call(screen, "BishikiNative", "revealRecoveryPhrase")
        Host.approveBiometric()
        val phrase = (shadowOf(BitcoinHost.dialog("Recovery phrase")).view as TextView).text.toString()
        assertEquals(12, phrase.split(" ").size)
        // The revealed phrase must derive the same segwit address that creation reported.
        assertEquals(created, SegwitAddress.fromKey(MainNetParams.get(), WalletVault.keyForMnemonic(phrase)).toString())

        val before = Host.calls().size
        // Eleven "abandon" words plus "about" is the standard BIP-39 test phrase with a valid
        // checksum, so its address is fixed.
        BitcoinHost.importPhrase(screen, List(11) { "abandon" }.joinToString(" ") + " about")
        val imported = Host.await("bishikiWalletImported", after = before).getString("address")
        assertEquals("bc1qcr8te4kr609gcawutmrza0j4xv80jy8z306fyu", imported)
        // An import also triggers a refresh that reports the new address.
        assertEquals(imported, BitcoinHost.refreshed(before).getString("address"))

        val error = failure("bishikiWalletOperationFailed") {
            BitcoinHost.importPhrase(screen, List(12) { "abandon" }.joinToString(" "))
        }
        assertEquals("That recovery phrase is not a valid BIP-39 phrase.", error)
        assertEquals(imported, BitcoinHost.state().getString("address"))
    }

    @Test
    fun refreshShowsBalancePriceAndChainHistory() {
        val screen = unlocked()
        val address = BitcoinHost.createWallet(screen)
        val first = BitcoinHost.fund(address, 1_000_000)
        val second = BitcoinHost.fund(address, 250_000)

        val update = BitcoinHost.refresh(screen)
        assertEquals("1250000", update.getString("balanceSats"))
        assertEquals("0.0125", update.getString("balanceBtc"))
        // 1,250,000 sats is 0.0125 BTC, and at $65,000 (65e9 micro-dollars) that is $812.50, or
        // 81250 cents.
        assertEquals(81250L, update.getLong("balanceUsdCents"))
        assertEquals(65_000_000_000L, update.getLong("usdMicrosPerBtc"))
        val history = BitcoinHost.state().getJSONArray("history")
        // Keyed by hash so the check does not depend on history order.
        val entries = (0 until history.length()).map { history.getJSONObject(it) }.associateBy { it.getString("transactionHash") }
        assertEquals(setOf(first, second), entries.keys)
        // The earlier funding carries one more confirmation than the later one.
        assertEquals(listOf("received", "0.01", "2"), entries.getValue(first).let { e -> listOf("type", "amountBtc", "confirmations").map(e::getString) })
        assertEquals(listOf("received", "0.0025", "1"), entries.getValue(second).let { e -> listOf("type", "amountBtc", "confirmations").map(e::getString) })
    }

    @Test
    fun receiveQrAndCopiedAddress() {
        val screen = unlocked()
        // With no wallet yet, the QR data URL is an empty string.
        assertEquals("", Host.call(screen, "BishikiNative", "getReceiveQrDataUrl"))
        val address = BitcoinHost.createWallet(screen)

        val url = Host.call(screen, "BishikiNative", "getReceiveQrDataUrl") as String
        assertTrue(url.startsWith("data:image/svg+xml;base64,"))
        // The data URL carries a base64-encoded SVG document.
        assertTrue(String(java.util.Base64.getDecoder().decode(url.substringAfter(','))).startsWith("<svg"))
        Host.call(screen, "BishikiNative", "copyWalletAddress")
        val clipboard = screen.getSystemService(ClipboardManager::class.java)!!
        assertEquals(address, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Bitcoin deposit address copied.", Host.await("bishikiNativeStatus").getString("message"))
    }

    @Test
    fun exportsWithTheServiceOutput() {
        val screen = unlocked()
        val address = BitcoinHost.createWallet(screen)
        BitcoinHost.fund(address, 1_000_000)

        fun quote(to: String, btc: String) = Host.call(screen, "BishikiNative", "quoteExport", to, btc)
        val testnet = "tb1qw508d6qejxtdg4y5r3zarvary0c5xw7kxpjzsx"
        // Quotes are checked for network, self-send and funds before any fee is computed.
        assertEquals("Enter a valid Bitcoin mainnet address.", failure("bishikiExportFailed") { quote(testnet, "0.001") })
        assertEquals("The export address is this wallet.", failure("bishikiExportFailed") { quote(address, "0.001") })
        // 0.01 BTC is the whole balance, so no miner fee fits. With 0.00991 BTC, 9,000 sats
        // remain, which is less than the 7,676-sat service fee plus the 1,760-sat maximum miner
        // fee.
        assertEquals(
            "Insufficient confirmed Bitcoin for the amount and miner fee.",
            failure("bishikiExportFailed") { quote(other, "0.01") }
        )
        assertEquals(
            "Insufficient BTC for the export, \$4.99 service fee, and maximum miner fee.",
            failure("bishikiExportFailed") { quote(other, "0.00991") }
        )

        var before = Host.calls().size
        quote(other, "0.001")
        val ready = Host.await("bishikiExportReady", after = before)
        // $4.99 at $65,000 per BTC is 7,676.9 sats, rounded down to 7,676.
        assertEquals(SERVICE_FEE_ADDRESS, ready.getString("serviceFeeAddress"))
        assertEquals(499L, ready.getLong("serviceFeeUsdCents"))
        assertEquals(5L, ready.getLong("satPerVByte"))
        // The maximum miner fee of 1,760 sats is twice the 880 sats the broadcast actually pays.
        assertEquals(listOf("0.001", "0.0000176"), listOf("amountBtc", "networkFeeMaxBtc").map(ready::getString))
        before = Host.calls().size
        Host.call(screen, "BishikiNative", "confirmExport")
        Host.approveBiometric()
        val txid = Host.await("bishikiExportBroadcast", after = before).getString("transactionHash")

        // 176 vbytes for one input and three outputs, at 5 sat/vB, gives 880 sats. The change is
        // 1,000,000 − 100,000 − 7,676 − 880 = 891,444.
        val fee = 5L * (12 + 68 + 34 + 31 + 31)
        // Outputs must come in this order: recipient, then service fee, then change back to the
        // wallet.
        assertEquals(
            listOf(other to 100_000L, SERVICE_FEE_ADDRESS to 7_676L, address to 1_000_000 - 100_000 - 7_676 - fee),
            Host.server.bitcoinOutputs(txid)
        )
        BitcoinHost.refreshed(before)
        // The newest history entry comes first and describes the export, with the recipient as
        // counterparty.
        val entry = BitcoinHost.state().getJSONArray("history").getJSONObject(0)
        assertEquals(txid, entry.getString("transactionHash"))
        assertEquals("exported", entry.getString("type"))
        assertEquals(other, entry.getString("counterparty"))
    }

    @Test
    fun switchesToEthereumAndAsksForDefaultWallet() {
        val screen = unlocked()
        // Asks the system to make this app the default NFC payment service.
        Host.call(screen, "BishikiNative", "requestDefaultWallet")
        val request = shadowOf(screen).nextStartedActivity
        assertEquals(CardEmulation.ACTION_CHANGE_DEFAULT, request.action)
        assertEquals(CardEmulation.CATEGORY_PAYMENT, request.getStringExtra(CardEmulation.EXTRA_CATEGORY))

        // Switching chains starts the Ethereum screen and finishes this one. The launcher then
        // remembers Ethereum.
        Host.call(screen, "BishikiNative", "switchChain", "ETHEREUM")
        assertEquals(EthereumWalletActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        assertTrue(screen.isFinishing)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertEquals(EthereumWalletActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component!!.className)
    }
}

// The Bitcoin wallet screen's jobs, run from the start with -Djob=BitcoinJobs.<job>: the screen the
// launcher opened, the page's bridge calls and the stand-in chain.
package start

import android.app.Activity
import android.content.ClipboardManager
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/**
 * Each job takes the screen the start opened, drives it through the page's bridge calls and prints
 * what the page receives.
 */
object BitcoinJobs {
    /**
     * Second address, used as the send target in the export job.
     */
    private const val OTHER = "1BvBMSEYstWetqTFn5Au4m4GFg7xJaNVN2"

    /**
     * Prints the payload of the latest call to the page function recorded after call number after;
     * with 0 it searches every call recorded since Host.prepare cleared the list.
     */
    private fun page(function: String, after: Int) = println("page <- $function ${Host.await(function, after = after)}")

    /**
     * Shows the page visibility before and after unlocking, then starts the launcher again on a
     * phone without an enrolled biometric and prints the dialog it shows.
     */
    fun unlock(screen: Activity) {
        println("Prompt shown, page visible: ${Host.webView(screen).isShown}")
        BitcoinHost.unlock(screen)
        println("Unlocked, page visible: ${Host.webView(screen).isShown}")
        page("bishikiNativeStateChanged", 0)
        // Host.prepare also clears the recorded page calls, so page lookups after this point see
        // only the second launch.
        Host.prepare(biometricEnrolled = false)
        Host.launch()
        println("Without a strong biometric: dialog \"${shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title}\"")
    }

    /**
     * Creates a wallet, reveals its phrase, then imports one phrase the page is expected to accept
     * and one it is expected to reject.
     */
    fun wallet(screen: Activity) {
        BitcoinHost.unlock(screen)
        println("Created ${BitcoinHost.createWallet(screen)}")
        Host.call(screen, "BishikiNative", "revealRecoveryPhrase")
        Host.approveBiometric()
        val phrase = (shadowOf(BitcoinHost.dialog("Recovery phrase")).view as TextView).text
        println("Recovery phrase dialog: ${phrase.split(' ').size} words")
        // The call count is taken before each import, so the awaits below ignore replies from
        // earlier steps.
        var before = Host.calls().size
        // Twelve words in all: eleven "abandon" and a closing "about".
        BitcoinHost.importPhrase(screen, List(11) { "abandon" }.joinToString(" ") + " about")
        page("bishikiWalletImported", before)
        // Waits for the refresh that follows the import, so the next import starts after it ends.
        BitcoinHost.refreshed(before)
        before = Host.calls().size
        BitcoinHost.importPhrase(screen, "abandon wallet phrase that is not valid")
        page("bishikiWalletOperationFailed", before)
        println("Address now ${BitcoinHost.state().getString("address")}")
    }

    /**
     * Funds the new wallet with 1_000_000 sats (0.01 BTC) in a mined block, then asks for a
     * refresh and prints the history it brings.
     */
    fun refresh(screen: Activity) {
        BitcoinHost.unlock(screen)
        val address = BitcoinHost.createWallet(screen)
        println("Stand-in funds $address: ${BitcoinHost.fund(address, 1_000_000)}")
        println("page <- bishikiWalletUpdated ${BitcoinHost.refresh(screen)}")
        println("History ${BitcoinHost.state().getJSONArray("history")}")
    }

    fun receive(screen: Activity) {
        BitcoinHost.unlock(screen)
        BitcoinHost.createWallet(screen)
        println("QR ${(Host.call(screen, "BishikiNative", "getReceiveQrDataUrl") as String).take(60)}...")
        Host.call(screen, "BishikiNative", "copyWalletAddress")
        println("Clipboard ${screen.getSystemService(ClipboardManager::class.java)?.primaryClip?.getItemAt(0)?.text}")
        page("bishikiNativeStatus", 0)
    }

    /**
     * Funds 1_000_000 sats (0.01 BTC), then checks three quotes: an unreadable address and the
     * whole 0.01 BTC are expected to fail, and 0.001 BTC to be ready.
     */
    fun export(screen: Activity) {
        BitcoinHost.unlock(screen)
        BitcoinHost.fund(BitcoinHost.createWallet(screen), 1_000_000)
        fun quote(to: String, btc: String, reply: String) {
            // Counted per quote, so each reply awaited belongs to this quote and not to an earlier
            // one.
            val before = Host.calls().size
            println("Quote $btc BTC to $to")
            Host.call(screen, "BishikiNative", "quoteExport", to, btc)
            page(reply, before)
        }
        quote("bc1qnot-an-address", "0.001", "bishikiExportFailed")
        quote(OTHER, "0.01", "bishikiExportFailed")
        quote(OTHER, "0.001", "bishikiExportReady")
        val before = Host.calls().size
        Host.call(screen, "BishikiNative", "confirmExport")
        Host.approveBiometric()
        val txid = Host.await("bishikiExportBroadcast", after = before).getString("transactionHash")
        println("Broadcast $txid; ledger outputs ${Host.server.bitcoinOutputs(txid)}")
        // Waits for the refresh after the broadcast before reading history, so its first entry is
        // current.
        BitcoinHost.refreshed(before)
        println("History ${BitcoinHost.state().getJSONArray("history").getJSONObject(0)}")
    }

    /**
     * nextStartedActivity removes the intent it returns, so the first read takes the
     * default-wallet request and the second gets the chain switch.
     */
    fun switchChain(screen: Activity) {
        BitcoinHost.unlock(screen)
        Host.call(screen, "BishikiNative", "requestDefaultWallet")
        println("Default wallet request: ${shadowOf(screen).nextStartedActivity}")
        Host.call(screen, "BishikiNative", "switchChain", "ETHEREUM")
        println("Switched to ${shadowOf(screen).nextStartedActivity.component?.className}")
        // A new launcher shows which screen a fresh start opens once the chain has been switched.
        val launcher = Robolectric.buildActivity(com.dorvotor.gtavi.ps5wallet.LauncherActivity::class.java).setup().get()
        println("Next start opens ${shadowOf(launcher).nextStartedActivity.component?.className}")
    }
}

// Host part for the Ethereum wallet screen: opening and unlocking it, what the user does in its
// dialogs, and the second phone of an NFC transfer (through Phones' storage and ISO-DEP link), for
// EthereumJobs and the screen's tests.
package start

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import com.dorvotor.diamondwallet.DiamondHceService
import com.dorvotor.diamondwallet.EthereumWalletActivity
import java.math.BigInteger
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

object EthereumHost {
    const val NATIVE = "DiamondNative"
    /**
     * Wei per ether: 10^18.
     */
    val ONE_ETH: BigInteger = BigInteger.TEN.pow(18)

    /** The Ethereum screen, opened (with [extras], as another app's intent would carry them) and unlocked. */
    fun open(extras: Intent = Intent()): Activity {
        val app = RuntimeEnvironment.getApplication()
        // Only the extras of the given intent are copied; its action and data are dropped.
        return BitcoinHost.unlock(Host.open(Intent(app, EthereumWalletActivity::class.java).putExtras(extras)).get())
    }

    /** From the Bitcoin screen the start opened: the page switches to Ethereum, which is then unlocked. */
    fun switchFrom(bitcoin: Activity): Activity {
        Host.call(bitcoin, "BishikiNative", "switchChain", "ETHEREUM")
        return BitcoinHost.unlock(Host.open(shadowOf(bitcoin).nextStartedActivity).get())
    }

    /**
     * Host.call takes the first method with this name and argument count.
     */
    fun call(screen: Activity, method: String, vararg args: Any): Any? = Host.call(screen, NATIVE, method, *args)

    /** Runs [action] and returns the payload of the page function it leads to. */
    fun reply(function: String, action: () -> Unit): JSONObject {
        // Count taken before the action, so a reply from an earlier step is not returned.
        val before = Host.calls().size
        action()
        return Host.await(function, after = before)
    }

    /** The page creates the wallet, the user approves; returns its address after the first refresh. */
    fun createWallet(screen: Activity, wei: BigInteger? = null): String {
        val before = Host.calls().size
        call(screen, "requestWalletSetup")
        Host.approveBiometric()
        val address = Host.await("diamondWalletCreated", after = before).getString("address")
        refreshed(before)
        // Funded after the first refresh, so the balance shows only on a later refresh.
        wei?.let { Host.server.fundEthereum(address, it) }
        return address
    }

    /** The page's import dialog: the user types the phrase, continues and approves. */
    fun importPhrase(screen: Activity, phrase: String) {
        call(screen, "importRecoveryPhrase")
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(phrase)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.approveBiometric()
    }

    /** Waits for the refresh begun after call number [after] to end (its closing state push). */
    fun refreshed(after: Int): JSONObject {
        val update = Host.await("diamondWalletUpdated", after = after)
        val at = Host.calls().indexOfLast { it.function == "diamondWalletUpdated" }
        // The closing state push is awaited from the call after the newest update, one earlier
        // than on the Bitcoin screen.
        Host.await("diamondNativeStateChanged", after = at + 1)
        return update
    }

    /**
     * getState returns JSON text, parsed here.
     */
    fun state(screen: Activity) = JSONObject(call(screen, "getState") as String)

    /** The card service of the phone whose screen is [screen] (phone A unless it is Phones.second's). */
    fun card(screen: Activity): DiamondHceService =
        Robolectric.buildService(DiamondHceService::class.java).create().get().also { Phones.base(it, screen.baseContext) }

    /** Phone B: a second device with NFC and its own preferences, its Ethereum screen unlocked with a new wallet. */
    fun second(): Activity =
        BitcoinHost.unlock(Phones.secondScreen(EthereumWalletActivity::class.java)).also { createWallet(it) }

    /** A asks B for [usdCents]; B, receiving, taps A and acks; A reviews the fees. Returns A's review. */
    fun request(a: Activity, b: Activity, usdCents: Long): JSONObject {
        // Order matters: A prepares the send before B turns receiving on and taps; A's quote
        // follows B's ack.
        reply("diamondSendPrepared") { call(a, "prepareNfcSend", usdCents.toString()) }
        call(b, "setReceiveEnabled", true)
        reply("diamondIncomingRequest") { Phones.tap(b, card(a)) }
        return reply("diamondPaymentReady") { call(a, "quotePendingPayment") }
    }

    /** Approves (after [action]) and waits for the broadcast and the end of the ledger check that follows. */
    fun approve(action: () -> Unit): JSONObject {
        val before = Host.calls().size
        action()
        Host.approveBiometric()
        val broadcast = Host.await("diamondPaymentBroadcast", after = before)
        // The ledger check ends with the state push after the newest diamondSettlementConfirming;
        // the broadcast payload is returned.
        Host.await("diamondSettlementConfirming", after = before)
        val at = Host.calls().indexOfLast { it.function == "diamondSettlementConfirming" }
        Host.await("diamondNativeStateChanged", after = at + 1)
        return broadcast
    }
}

// Host part for the Bitcoin wallet screen: what the user and the chain do around it (unlock, the
// wallet dialogs, blocks mined on the stand-in), for BitcoinJobs and the screen's tests.
package start

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

object BitcoinHost {
    /** The user passes the unlock prompt and the page finishes loading (the stand-in chain is up). */
    fun unlock(screen: Activity): Activity = screen.also {
        Host.server
        Host.approveBiometric()
        Host.pageLoaded(it)
    }

    /** The page creates the wallet, the user approves; returns its address after the first refresh. */
    fun createWallet(screen: Activity): String {
        // Waits look only at calls after this count, so an earlier create or refresh is not taken.
        val before = Host.calls().size
        Host.call(screen, "BishikiNative", "requestWalletSetup")
        Host.approveBiometric()
        val address = Host.await("bishikiWalletCreated", after = before).getString("address")
        refreshed(before)
        return address
    }

    /** The page's import dialog: the user types the phrase, continues and approves. */
    fun importPhrase(screen: Activity, phrase: String) {
        Host.call(screen, "BishikiNative", "importRecoveryPhrase")
        // The page's call opens the import dialog; its custom view is the phrase field.
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText(phrase)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.approveBiometric()
    }

    /** The stand-in pays the address in a new block; returns the funding transaction. */
    fun fund(address: String, sats: Long): String =
        Host.server.fundBitcoin(address, sats).also { Host.server.mineBlock() }

    /** The page asks for a refresh; returns what bishikiWalletUpdated carried. */
    fun refresh(screen: Activity): JSONObject {
        val before = Host.calls().size
        Host.call(screen, "BishikiNative", "refreshWallet")
        return refreshed(before)
    }

    /** Waits for the refresh begun after call number [after] to end (its closing state push). */
    fun refreshed(after: Int): JSONObject {
        val update = Host.await("bishikiWalletUpdated", after = after)
        // Index of the newest update; the closing state push is awaited from two calls past it,
        // where the Ethereum screen uses one.
        val at = Host.calls().indexOfLast { it.function == "bishikiWalletUpdated" }
        Host.await("bishikiNativeStateChanged", after = at + 2)
        return update
    }

    /** The last state the page was given. */
    fun state(): JSONObject = Host.calls().last { it.function == "bishikiNativeStateChanged" }.payload

    /** Runs the main thread until a dialog titled [title] shows. */
    fun dialog(title: String, timeoutMs: Long = 30_000): AlertDialog {
        // Only the latest dialog is checked, so a later dialog with another title hides the one
        // sought.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            Host.idle()
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { shadowOf(it).title == title }?.let { return it }
            check(System.currentTimeMillis() < deadline) { "No dialog \"$title\" showed" }
            Thread.sleep(20)
        }
    }
}

// Host part: the two phones of an NFC transfer. Phone A is the screen the start opened; phone B is a
// second device whose screen and card service keep their own preferences (PhoneStorage). A reader's
// IsoDep reaches the card service of the phone held to it (PhoneIsoDep). The NFC jobs and
// tests use it.
package start

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.NfcManager
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.os.Bundle
import com.dorvotor.bishikiwallet.BishikiHceService
import com.dorvotor.bishikiwallet.BitcoinWalletActivity
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowIsoDep

object Phones {
    /** Phone B's context: what its screen and card service store lives in files of its own. */
    @Volatile var second: Context? = null

    /** The card service of the phone held to the reader. */
    @Volatile var held: android.nfc.cardemulation.HostApduService? = null

    class Phone(val screen: Activity, val card: BishikiHceService) {
        /**
         * Phone B's screen has its base context replaced by `second`, so PhoneStorage gives this
         * name the "phone_b_" prefix for B only.
         */
        val prefs: SharedPreferences get() = screen.getSharedPreferences("bishiki_wallet_bitcoin_prefs", Context.MODE_PRIVATE)
        val address: String get() = state().getString("address")
        fun call(method: String, vararg args: Any): Any? = Host.call(screen, "BishikiNative", method, *args)
        /**
         * Reads the page state again on every call, and the native call must return a JSON string.
         * Address and state are therefore never cached.
         */
        fun state() = JSONObject(call("getState") as String)
    }

    /** Phone A: the opened wallet screen, unlocked, with a new wallet holding [sats], and its card service. */
    fun first(screen: Activity, sats: Long): Phone {
        // The order is unlock, then create a wallet, then fund it. Each step takes the screen that
        // the previous one returns.
        BitcoinHost.fund(BitcoinHost.createWallet(BitcoinHost.unlock(screen)), sats)
        return Phone(screen, Robolectric.buildService(BishikiHceService::class.java).create().get())
    }

    /** Phone B: a second device with NFC, its own wallet screen (unlocked, new wallet) and card service. */
    fun second(): Phone {
        val screen = BitcoinHost.unlock(secondScreen(BitcoinWalletActivity::class.java))
        BitcoinHost.createWallet(screen)
        // The card service is rebased onto B's context, so its preferences are B's files. `second`
        // is set by secondScreen, which the line above runs, so this line must come after it.
        val card = Robolectric.buildService(BishikiHceService::class.java).create().get().also { base(it, second!!) }
        return Phone(screen, card)
    }

    /** Phone B's device, with NFC switched on, and its [type] screen started in a context of its own. */
    fun secondScreen(type: Class<out Activity>): Activity {
        val app = RuntimeEnvironment.getApplication()
        // The device has NFC, switched on: its adapter is made afresh, as one made before knew of no NFC.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val nfc = NfcManager(app).also { shadowOf(it.defaultAdapter).setEnabled(true) }
        // Registers the freshly built manager as the NFC service, so later default-adapter lookups
        // find the enabled adapter.
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService(Context.NFC_SERVICE, nfc)
        val controller = Robolectric.buildActivity(type, Intent(app, type))
        // Screens share the application's context here, so phone B's screen and card get one of their own.
        val context = app.baseContext.createConfigurationContext(app.resources.configuration).also { second = it }
        // The base context is swapped before setup(), so onCreate and everything after it already
        // use B's context.
        return controller.also { base(it.get(), context) }.setup().get()
    }

    /**
     * Replaces the wrapper's base context by reflection, so every later context call on
     * [component] goes to [context]. This must happen before the component first reads its
     * context.
     */
    fun base(component: ContextWrapper, context: Context) =
        ContextWrapper::class.java.getDeclaredField("mBase").apply { isAccessible = true }.set(component, context)

    /** The phone whose screen is in reader mode touches [card]'s phone. */
    fun tap(reader: Activity, card: android.nfc.cardemulation.HostApduService) {
        // The card is set before the tag is dispatched, because PhoneIsoDep.transceive reads
        // `held` while the reader handles the tag.
        held = card
        // A tag with a zero 4-byte id and a single tech, with one extras Bundle for that one tech.
        val tag = Tag.createMockTag(ByteArray(4), intArrayOf(3 /* ISO-DEP */), arrayOf(Bundle()), 0L)
        shadowOf(NfcAdapter.getDefaultAdapter(reader)).dispatchTagDiscovered(tag)
    }

    /** A asks for [usdCents]; B, with receive on, taps A and acks; A reviews the fees. Returns A's review. */
    fun request(a: Phone, b: Phone, usdCents: Long): JSONObject {
        // Each wait counts only page calls made after `before`, so an earlier call with the same
        // function name is never taken.
        var before = Host.calls().size
        a.call("prepareNfcSend", usdCents.toString())
        Host.await("bishikiSendPrepared", after = before)
        // Receive is switched on before B taps. The tap is the reader side of the exchange.
        b.call("setReceiveEnabled", true)
        before = Host.calls().size
        tap(b.screen, a.card)
        Host.await("bishikiIncomingRequest", after = before)
        before = Host.calls().size
        a.call("quotePendingPayment")
        return Host.await("bishikiPaymentReady", after = before)
    }

    /** A approves the reviewed payment; returns the broadcast payload once A's check of the ledger has ended. */
    fun approve(a: Phone, sessionId: String): JSONObject {
        val before = Host.calls().size
        a.call("confirmPendingPayment", sessionId)
        Host.approveBiometric()
        // Returns only once the confirming call and the state push after it have both come in. The
        // ledger check has then ended before the caller mines or settles.
        return Host.await("bishikiPaymentBroadcast", after = before).also { ended("bishikiSettlementConfirming", before) }
    }

    /** After a block, A's retry finds its payment confirmed on the ledger; returns what A's page got. */
    fun settle(a: Phone): JSONObject {
        val before = Host.calls().size
        a.call("retryPendingSettlement")
        return Host.await("bishikiPaymentSettled", after = before)
    }

    /** Waits for the page function [function] from call number [after] and the state push that ends the work; returns its payload. */
    fun ended(function: String, after: Int): JSONObject {
        val payload = Host.await(function, after = after)
        // Starts after the last call of [function], so a state push sent before that call does not
        // end the wait.
        Host.await("bishikiNativeStateChanged", after = Host.calls().indexOfLast { it.function == function } + 1)
        return payload
    }
}

/** Phone B's preferences are files of their own. */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
class PhoneStorage : ShadowContextImpl() {
    @RealObject private lateinit var context: Context

    @Implementation
    override fun getSharedPreferences(name: String?, mode: Int): SharedPreferences =
        super.getSharedPreferences(if (context === Phones.second) "phone_b_$name" else name, mode)
}

/** The reader's ISO-DEP link: each command goes to the card service of the phone held to it. */
@Implements(IsoDep::class)
class PhoneIsoDep : ShadowIsoDep() {
    @Implementation
    override fun transceive(data: ByteArray): ByteArray =
        Phones.held?.processCommandApdu(data, null) ?: throw java.io.IOException("Tag was lost.")
}

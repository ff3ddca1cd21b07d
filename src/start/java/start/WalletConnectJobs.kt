// Jobs of the WalletConnect screen, run from the start: -Djob=WalletConnectJobs.<job>. The screen
// handed in is the one the launcher opened (the Bitcoin wallet by default).
package start

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import com.dorvotor.diamondwallet.EthereumWalletVault
import com.dorvotor.gtavi.ps5wallet.WalletConnectManager
import com.dorvotor.trustwalletfi.TrustWalletAsset
import com.dorvotor.trustwalletfi.TrustWalletSendRequest
import com.dorvotor.trustwalletfi.Web3Login
import com.dorvotor.trustwalletfi.Web3LoginRequest
import com.dorvotor.trustwalletfi.Web3LoginResult
import java.io.ByteArrayInputStream
import java.math.BigDecimal
import java.math.BigInteger
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.robolectric.Shadows.shadowOf

/**
 * Each job takes the launched screen. `trustWallet` reaches the WalletConnect screen through the
 * Bitcoin page's button; the others use `openScreen`. Both routes pass `URI` as the intent data.
 */
object WalletConnectJobs {
    private const val TOPIC = "7f6e504bfad60b485450578e05678ed3e8e8c4751d3c6160be17160d63ec90f9"
    /**
     * The session `URI` embeds `TOPIC`, so the proof that `deviceProof` requests and its direct
     * `createProof` call name the same topic.
     */
    private const val URI = "wc:$TOPIC@2?relay-protocol=irn&symKey=587d5484ce2a2a6ee3ba1962fdd7e8588e06200c46823bd18fbd67def96ad303"
    private const val NATIVE = "WalletConnectNative"

    /** The Bitcoin page's WalletConnect button, then the URI opened in Trust Wallet (both link forms). */
    fun trustWallet(screen: Activity) {
        Host.call(screen, "BishikiNative", "openWalletConnect")
        // The button's intent is only recorded by the shadow, so it is taken from there, given
        // `URI` as data, and launched here.
        val walletConnect = Host.open(shadowOf(screen).nextStartedActivity.setData(Uri.parse(URI))).get()
        Host.pageLoaded(walletConnect)
        println("Opened ${walletConnect.javaClass.simpleName}: ${Host.await("walletConnectState")}")
        // With https true, then false, each call starts one outgoing intent, which is read off the
        // shadow right away so the two link forms print in order.
        for (https in listOf(true, false)) {
            Host.call(walletConnect, NATIVE, "openInTrustWallet", URI, https)
            println("Outgoing link: ${shadowOf(walletConnect).nextStartedActivity.data}")
        }
    }

    /** The device proof for the URI's session, checked against the leaf certificate; a short nonce. */
    fun deviceProof(screen: Activity) {
        AppSigning.install()
        val walletConnect = openScreen(screen)
        Host.call(walletConnect, NATIVE, "requestDeviceProof", URI, "https://dapp.example")
        // The proof only arrives after the biometric prompt is approved.
        Host.approveBiometric()
        val proof = Host.await("walletConnectProof")
        // Entry 0 of `attestationCertificateChain` is taken as the leaf certificate. Its public
        // key is the key the signature is checked with.
        val leaf = CertificateFactory.getInstance("X.509").generateCertificate(ByteArrayInputStream(
            Base64.decode(proof.getJSONArray("attestationCertificateChain").getString(0), Base64.NO_WRAP)
        )) as X509Certificate
        // The signature is checked over the payload's `toString` bytes. `JSONObject` serializes it
        // again, so this verifies only if those bytes equal the ones that were signed.
        val verified = Signature.getInstance("SHA256withECDSA").run {
            initVerify(leaf.publicKey)
            update(proof.getJSONObject("payload").toString().toByteArray())
            verify(Base64.decode(proof.getString("signature"), Base64.NO_WRAP))
        }
        println("Proof payload: ${proof.getJSONObject("payload")}")
        println("Signature verifies against ${leaf.subjectX500Principal}: $verified")
        val refused = runCatching {
            // Calls `createProof` directly with a short nonce and an empty last argument, and
            // prints the message of whatever it throws, or null.
            WalletConnectManager.deviceValidation.createProof("short-nonce", "https://dapp.example", TOPIC, "1", "")
        }.exceptionOrNull()
        println("Short nonce: ${refused?.message}")
    }

    /** A dApp's transaction paid from the Ethereum wallet; then one with no value and no data. */
    fun dappTransaction(screen: Activity) {
        val walletConnect = openScreen(screen)
        // Funds the wallet with 10^18 wei and mines a block before the quote. The payment below
        // asks for 10^16 wei, a hundredth of that balance.
        Host.server.fundEthereum(EthereumWalletVault(screen).address(), BigInteger.TEN.pow(18))
        Host.server.mineBlock()
        val dapp = "0x7a250d5630b4cf539739df2c5dacb4c659f2488d"
        Host.call(walletConnect, NATIVE, "payTransaction", dapp, "10000000000000000", "0x7ff36ab5")
        println("Quote: ${Host.await("walletConnectTransactionReady")}")
        Host.approveBiometric()
        val sent = Host.await("walletConnectTransactionBroadcast")
        Host.server.mineBlock()
        // Keeps only the two transactions the broadcast reported, the payment and the service one,
        // after a block has been mined.
        Host.server.ethTransactions().filter { it.hash in listOf(sent.getString("paymentTxHash"), sent.getString("serviceTxHash")) }
            .forEach { println("Landed: ${it.to} ${it.valueWei} wei data ${it.data} block ${it.blockNumber}") }
        // The call count taken here makes the second quote wait and the failure wait skip the
        // first payment's events.
        val before = Host.calls().size
        // A value of "0" with empty data is quoted and approved, and its `walletConnectFailed`
        // payload is printed.
        Host.call(walletConnect, NATIVE, "payTransaction", dapp, "0", "")
        Host.await("walletConnectTransactionReady", after = before)
        Host.approveBiometric()
        println("No value, no data: ${Host.await("walletConnectFailed", after = before)}")
    }

    /** The Web3 / Trust Wallet calls other code uses. */
    fun calls(screen: Activity) {
        val address = "0x838886dB9c2048BC96afa3F042Fd05eb6176e29E"
        val message = Web3Login.buildSiweMessage(Web3LoginRequest(
            "dapp.example", address, "https://dapp.example/login", nonce = "a1b2c3d4e5",
            issuedAt = "2025-01-01T00:00:00Z", requestId = "r-1", resources = listOf("ipfs://x")
        ))
        println("SIWE message:\n$message")
        // The signature is "0x" followed by 130 hex characters, which is 65 bytes.
        println("Structurally valid: ${Web3Login.isStructurallyValidResult(Web3LoginResult(address, message, "0x" + "ab".repeat(65)))}")
        // The amount is given in exponent form, 1E+3, which is 1000.
        val request = TrustWalletSendRequest(address, BigDecimal("1E+3"), "memo",
            TrustWalletAsset.fromRaw("c60_t0xA0b86991c6218b36c1d19d4a2e9eb0ce3606eB48"), "trust://send")
        val extras: Bundle = request.toBundle()
        // The request goes into a `Bundle`, then into an `Intent`, and is read back, so the print
        // shows what survives that round trip.
        println("Send request back from an Intent: ${TrustWalletSendRequest.fromIntent(Intent().putExtras(extras))}")
        println("Asset of a malformed id: ${TrustWalletAsset.fromRaw("c60_tnot-an-address")}")
    }

    /**
     * Creates an Ethereum wallet only when none exists. It returns the WalletConnect screen once
     * its page has loaded and the device state is printed.
     */
    private fun openScreen(screen: Activity): Activity {
        EthereumWalletVault(screen).run { if (!hasWallet()) createWallet() }
        val walletConnect = Host.open(Intent(screen, com.dorvotor.gtavi.ps5wallet.WalletConnectActivity::class.java).setData(Uri.parse(URI))).get()
        Host.pageLoaded(walletConnect)
        println("Device: ${Host.await("walletConnectState").getJSONObject("device")}")
        return walletConnect
    }
}

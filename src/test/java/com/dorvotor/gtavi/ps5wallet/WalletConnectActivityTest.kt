/*
 * Tests the WalletConnect screen. It covers opening from the Bitcoin page, handing the pairing URI
 * to an external wallet through https and custom-scheme links, a biometric-gated device proof
 * signed by a certified key, and paying a dapp transaction plus the service fee. screen() creates
 * a vault wallet first. open() attaches the fixed pairing URI as intent data and marks the page
 * loaded.
 */
package com.dorvotor.gtavi.ps5wallet

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.dorvotor.diamondwallet.EthereumClient
import com.dorvotor.diamondwallet.EthereumWalletVault
import com.dorvotor.diamondwallet.SERVICE_FEE_ADDRESS
import java.math.BigInteger
import java.security.Signature
import java.security.cert.CertificateFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.AppSigning
import start.Host

@RunWith(RobolectricTestRunner::class)
class WalletConnectActivityTest {
    /**
     * The proof payload must carry this topic.
     */
    private val topic = "7f6e504bfad60b485450578e05678ed3e8e8c4751d3c6160be17160d63ec90f9"
    private val uri = "wc:$topic@2?relay-protocol=irn&symKey=587d5484ce2a2a6ee3ba1962fdd7e8588e06200c46823bd18fbd67def96ad303"
    /**
     * Each access builds a new vault over the application context.
     */
    private val vault get() = EthereumWalletVault(RuntimeEnvironment.getApplication())

    @Before fun prepare() = Host.prepare()

    /**
     * Every screen receives the same pairing URI, whatever the incoming intent.
     */
    private fun open(intent: Intent): Activity =
        Host.open(intent.setData(Uri.parse(uri))).get().also(Host::pageLoaded)

    private fun screen(): Activity {
        vault.createWallet()
        return open(Intent(RuntimeEnvironment.getApplication(), WalletConnectActivity::class.java))
    }

    @Test
    fun opensFromTheBitcoinPageAndHandsTheUriToTrustWallet() {
        val bitcoin = Host.launch().get()
        Host.call(bitcoin, "BishikiNative", "openWalletConnect")
        val screen = open(shadowOf(bitcoin).nextStartedActivity)
        assertEquals(uri, Host.await("walletConnectState").getString("uri"))
        // Both link forms must carry the complete pairing URI as the uri query parameter.
        for ((https, link) in listOf(true to "https://link.trustwallet.com/wc?uri=", false to "trust://wc?uri=")) {
            Host.call(screen, "WalletConnectNative", "openInTrustWallet", uri, https)
            val outgoing = shadowOf(screen).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, outgoing.action)
            assertTrue(outgoing.dataString!!.startsWith(link))
            assertEquals(uri, outgoing.data!!.getQueryParameter("uri"))
        }
    }

    @Test
    fun proofForTheSessionVerifiesAgainstTheLeafAndAShortNonceIsRefused() {
        AppSigning.install()
        val screen = screen()
        Host.call(screen, "WalletConnectNative", "requestDeviceProof", uri, "https://dapp.example")
        Host.approveBiometric()
        val proof = Host.await("walletConnectProof")
        val payload = proof.getJSONObject("payload")
        // Payload fields are the session topic, chain "1", the vault address and a 32-character
        // nonce.
        assertEquals(listOf(topic, "1", vault.address(), 32),
            listOf(payload["sessionTopic"], payload["chainId"], payload["walletAddress"], payload.getString("nonce").length))
        // The first certificate in the chain is the leaf. Its public key must verify the ECDSA
        // signature over the payload JSON text.
        val leaf = CertificateFactory.getInstance("X.509").generateCertificate(
            Base64.decode(proof.getJSONArray("attestationCertificateChain").getString(0), Base64.NO_WRAP).inputStream()
        )
        assertTrue(Signature.getInstance("SHA256withECDSA").run {
            initVerify(leaf.publicKey)
            update(payload.toString().toByteArray())
            verify(Base64.decode(proof.getString("signature"), Base64.NO_WRAP))
        })
        // 15 characters once trimmed
        assertThrows(IllegalArgumentException::class.java) {
            // The length check happens after trimming, so padding does not rescue a short nonce.
            WalletConnectManager.deviceValidation.createProof("  0123456789abcde  ", "o", topic, "1", vault.address())
        }
    }

    @Test
    fun paysTheDappAndTheServiceFeeAndRefusesNoValueAndNoData() {
        val screen = screen()
        // Funds the vault with 1 ETH.
        Host.server.fundEthereum(vault.address(), BigInteger.TEN.pow(18))
        val dapp = "0x7a250d5630b4cf539739df2c5dacb4c659f2488d"
        // Sends 10^16 wei (0.01 ETH) with contract call data to the dapp address.
        Host.call(screen, "WalletConnectNative", "payTransaction", dapp, "10000000000000000", "0x7ff36ab5")
        Host.await("walletConnectTransactionReady")
        Host.approveBiometric()
        val sent = Host.await("walletConnectTransactionBroadcast")
        Host.server.mineBlock()
        val landed = Host.server.ethTransactions().associateBy { it.hash }
        val payment = landed.getValue(sent.getString("paymentTxHash"))
        val fee = landed.getValue(sent.getString("serviceTxHash"))
        // The expected fee is derived from the server's ETH price expressed in micro-dollars.
        val serviceFeeWei = EthereumClient.usdCentsToWei(499, Host.server.ethUsd.movePointRight(6).toLong())
        assertEquals(listOf(dapp, BigInteger.TEN.pow(16), "0x7ff36ab5", SERVICE_FEE_ADDRESS.lowercase(), serviceFeeWei),
            listOf(payment.to.lowercase(), payment.valueWei, payment.data, fee.to.lowercase(), fee.valueWei))
        // Both transfers must be mined.
        assertTrue(payment.blockNumber != null && fee.blockNumber != null)

        val before = Host.calls().size
        // A zero-value, empty-data request still reaches the ready step, and is refused only after
        // approval.
        Host.call(screen, "WalletConnectNative", "payTransaction", dapp, "0", "")
        Host.await("walletConnectTransactionReady", after = before)
        Host.approveBiometric()
        assertEquals("The WalletConnect transaction has no value or contract data.",
            Host.await("walletConnectFailed", after = before).getString("message"))
    }
}

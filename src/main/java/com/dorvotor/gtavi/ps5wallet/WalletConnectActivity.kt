package com.dorvotor.gtavi.ps5wallet

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Base64
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.dorvotor.diamondwallet.EthereumClient
import com.dorvotor.diamondwallet.EthereumWalletVault
import com.dorvotor.diamondwallet.SERVICE_FEE_ADDRESS
import com.dorvotor.diamondwallet.SERVICE_FEE_USD_CENTS
import com.dorvotor.trustwalletfi.Web3Login

import java.math.BigInteger
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

import org.json.JSONObject

/**
 * Takes a WalletConnect URI (the launch intent's data or typed on the page), opens it in Trust
 * Wallet, proves this device for its session and pays a dApp's transaction. No relay is used.
 */
class WalletConnectActivity : FragmentActivity() {
    private lateinit var webView: WebView
    private lateinit var walletVault: EthereumWalletVault
    private lateinit var ethereumClient: EthereumClient
    private val worker = Executors.newSingleThreadExecutor()
    @Volatile private var authenticationRunning = false
    @Volatile private var webReady = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        walletVault = EthereumWalletVault(this)
        ethereumClient = EthereumClient(BuildConfig.ALCHEMY_API_KEY)
        webView = WebView(this)
        setContentView(webView)
        configureWebView()
        webView.loadUrl("file:///android_asset/walletconnect.html")
    }

    override fun onDestroy() {
        worker.shutdownNow()
        webView.removeJavascriptInterface("WalletConnectNative")
        webView.destroy()
        super.onDestroy()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        webView.webViewClient = object : WebViewClient() {
            // Only the app's own page may load here, since it holds the bridge.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                request.isForMainFrame && !request.url.toString().startsWith("file:///android_asset/")

            override fun onPageFinished(view: WebView, url: String?) {
                webReady = true
                worker.execute {
                    try {
                        callJs(
                            "walletConnectState",
                            JSONObject()
                                .put("uri", intent.dataString.orEmpty())
                                .put("address", walletVault.address())
                                .put("device", WalletConnectManager.deviceValidation.information())
                        )
                    } catch (error: Exception) {
                        callJs("walletConnectFailed", errorJson(error))
                    }
                }
            }
        }
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(WalletConnectBridge(), "WalletConnectNative")
    }

    private fun openInTrustWallet(uri: String, httpsLink: Boolean) {
        runOnUiThread {
            try {
                Web3Login.openTrustWalletWalletConnect(this, uri.trim(), httpsLink)
            } catch (error: Exception) {
                callJs("walletConnectFailed", errorJson(error))
            }
        }
    }

    private fun requestDeviceProof(uri: String, origin: String) {
        authenticate("Approve device validation", "Confirm this device for the WalletConnect session.") {
            worker.execute {
                try {
                    val proof = WalletConnectManager.deviceValidation.createProof(
                        Web3Login.generateNonce(),
                        origin.trim(),
                        sessionTopic(uri),
                        "1",
                        walletVault.address()
                    )
                    callJs("walletConnectProof", proof)
                } catch (error: Exception) {
                    callJs("walletConnectFailed", errorJson(error))
                }
            }
        }
    }

    private fun payTransaction(rawTo: String, rawValueWei: String, data: String) {
        worker.execute {
            try {
                val to = rawTo.trim()
                val valueWei = BigInteger(rawValueWei.trim().ifEmpty { "0" })
                val gasQuote = ethereumClient.walletConnectGasQuote(walletVault.address(), to, valueWei, data)
                val price = ethereumClient.fetchEthUsdPrice()
                val serviceFeeWei = EthereumClient.usdCentsToWei(SERVICE_FEE_USD_CENTS, price.usdMicrosPerEth)
                authenticate(
                    "Approve dApp transaction",
                    "Confirm the Ethereum mainnet transaction and the disclosed $4.99 service fee."
                ) {
                    worker.execute {
                        try {
                            val prepared = ethereumClient.prepareWalletConnectPayment(
                                walletVault.credentials(), to, valueWei, data, serviceFeeWei, gasQuote
                            )
                            val broadcast = ethereumClient.broadcastWalletConnectPayment(prepared)
                            callJs(
                                "walletConnectTransactionBroadcast",
                                JSONObject()
                                    .put("paymentTxHash", broadcast.paymentTxHash)
                                    .put("serviceTxHash", broadcast.serviceTxHash)
                            )
                        } catch (error: Exception) {
                            callJs("walletConnectFailed", errorJson(error))
                        }
                    }
                }
                // Posted after the prompt, so the page shows the quote while the prompt is up.
                callJs(
                    "walletConnectTransactionReady",
                    JSONObject()
                        .put("to", to)
                        .put("valueEth", EthereumClient.weiToEthString(valueWei, 18))
                        .put("networkFeeMaxEth", EthereumClient.weiToEthString(gasQuote.maximumTotalWei, 18))
                        .put("serviceFeeUsdCents", SERVICE_FEE_USD_CENTS)
                        .put("serviceFeeEth", EthereumClient.weiToEthString(serviceFeeWei, 18))
                        .put("serviceFeeAddress", SERVICE_FEE_ADDRESS)
                )
            } catch (error: Exception) {
                callJs("walletConnectFailed", errorJson(error))
            }
        }
    }

    private fun authenticate(title: String, description: String, onSuccess: () -> Unit) {
        val onError = { message: String -> callJs("walletConnectFailed", JSONObject().put("message", message)) }
        runOnUiThread {
            if (authenticationRunning) {
                onError("Authentication is already in progress.")
                return@runOnUiThread
            }
            if (BiometricManager.from(this).canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                ) != BiometricManager.BIOMETRIC_SUCCESS
            ) {
                onError("Enroll a strong biometric before using WalletConnect.")
                return@runOnUiThread
            }
            val keyError = runCatching { walletVault.ensureAuthenticationKey() }.exceptionOrNull()
            if (keyError != null) {
                onError(keyError.message ?: "Unable to access the secure wallet key.")
                return@runOnUiThread
            }
            authenticationRunning = true
            BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        authenticationRunning = false
                        onSuccess()
                    }

                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        authenticationRunning = false
                        onError(errString.toString())
                    }
                }
            ).authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(title)
                    .setDescription(description)
                    .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                    .setNegativeButtonText("Cancel")
                    .setConfirmationRequired(true)
                    .build()
            )
        }
    }

    private fun callJs(functionName: String, payload: JSONObject) {
        if (!webReady) return
        // The JSON payload travels Base64-encoded so it can be embedded safely in the script.
        val encoded = Base64.encodeToString(
            payload.toString().toByteArray(StandardCharsets.UTF_8),
            Base64.NO_WRAP
        )
        runOnUiThread {
            webView.evaluateJavascript(
                "if(window.$functionName){window.$functionName(JSON.parse(" +
                    "new TextDecoder().decode(Uint8Array.from(atob('$encoded'),function(c){" +
                    "return c.charCodeAt(0);}))))}",
                null
            )
        }
    }

    inner class WalletConnectBridge {
        @JavascriptInterface fun openInTrustWallet(uri: String, httpsLink: Boolean) =
            this@WalletConnectActivity.openInTrustWallet(uri, httpsLink)
        @JavascriptInterface fun requestDeviceProof(uri: String, origin: String) =
            this@WalletConnectActivity.requestDeviceProof(uri, origin)
        @JavascriptInterface fun payTransaction(to: String, valueWei: String, data: String) =
            this@WalletConnectActivity.payTransaction(to, valueWei, data)
    }

    companion object {
        // A WalletConnect v2 pairing URI: wc:<topic>@2?relay-protocol=...&symKey=...
        private val WALLETCONNECT_URI = Regex("wc:([^@?]+)@2\\?.+")

        private fun sessionTopic(uri: String): String =
            WALLETCONNECT_URI.matchEntire(uri.trim())?.groupValues?.get(1)
                ?: throw IllegalArgumentException("Enter a WalletConnect v2 URI (wc:<topic>@2?...).")

        private fun errorJson(error: Throwable) =
            JSONObject().put("message", error.message ?: "WalletConnect operation failed.")
    }
}

/*
 * Runs the Ethereum wallet screen. A page loaded from app assets calls native code through the
 * DiamondNative bridge, and native code answers by calling window functions with Base64-wrapped
 * JSON. Network, signing and verification jobs run in order on one background thread, and
 * AtomicBoolean flags drop duplicate refresh, settlement and receive-verification jobs. Shared
 * preferences hold every multi-step flow, so each can resume after a restart: outgoing NFC request
 * and ack, signed but unsettled transactions, incoming receipt, and Trust and export quotes.
 * Strong biometrics unlock the screen and gate every signing or secret-revealing action. NFC
 * reader mode pulls requests and receipts from the other phone's DiamondHceService.
 */
package com.dorvotor.diamondwallet

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.cardemulation.CardEmulation
import android.nfc.tech.IsoDep
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.InputType
import android.util.Base64
import android.view.View
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.dorvotor.bishikiwallet.TransferStatus
import com.dorvotor.gtavi.ps5wallet.BuildConfig
import com.dorvotor.gtavi.ps5wallet.ChainNavigator
import com.dorvotor.gtavi.ps5wallet.WalletChain
import com.dorvotor.trustwalletfi.TrustWalletSendRequest

import java.math.BigDecimal
import java.math.BigInteger
import java.math.RoundingMode
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject
import org.web3j.utils.Convert
import org.web3j.utils.Numeric

/**
 * Implements NfcAdapter.ReaderCallback so onTagDiscovered receives the other phone while reader
 * mode is on.
 */
class EthereumWalletActivity : FragmentActivity(), NfcAdapter.ReaderCallback {
    private lateinit var webView: WebView
    private lateinit var preferences: SharedPreferences
    private lateinit var walletVault: EthereumWalletVault
    private lateinit var ethereumClient: EthereumClient
    private var nfcAdapter: NfcAdapter? = null
    /**
     * A single-thread executor, so background jobs run one at a time in submission order.
     * shutdownNow in onDestroy interrupts the running job and drops the queued ones.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * These three flags keep at most one job of each kind queued or running. compareAndSet(false,
     * true) claims a flag, and a finally block in the job releases it.
     */
    private val refreshRunning = AtomicBoolean(false)
    private val pendingBroadcastRunning = AtomicBoolean(false)
    private val pendingReceiveVerificationRunning = AtomicBoolean(false)
    /**
     * Cleared in onStop unless the stop comes from a configuration change or an open prompt, so
     * coming back to the app asks for biometrics again.
     */
    @Volatile private var appUnlocked = false
    /**
     * Set before a BiometricPrompt is shown and read by onStop and authenticate. Nothing in this
     * class clears it; it is internal, and the activity is handed to
     * EthereumAuthenticationCallback.
     */
    @Volatile internal var authenticationRunning = false
    /**
     * Prevents a second biometric-required dialog from stacking on the first.
     */
    @Volatile private var biometricDialogVisible = false
    /**
     * Set once the asset page finishes loading. callJs and pushState do nothing before that,
     * because the page functions are not yet defined.
     */
    @Volatile private var webReady = false
    /**
     * Written by the page through setReceiveEnabled. Reader mode is enabled only while this is
     * true and NFC is switched on.
     */
    @Volatile private var readerRequested = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preferences = getSharedPreferences(PREFS, MODE_PRIVATE)
        // Storage is initialized before any preference is read or written, including the Trust
        // request write below.
        initializeDiamondStorage(preferences)
        // A Trust Wallet send request handed in as extras waits as the pending Trust payment.
        TrustWalletSendRequest.fromIntent(intent)?.let { request ->
            preferences.edit()
                .putString(KEY_PENDING_TRUST_ADDRESS, request.recipientAddress.trim())
                .putString(KEY_PENDING_TRUST_USDC_AMOUNT, request.amount?.toPlainString().orEmpty())
                .putString(KEY_PENDING_TRUST_SOURCE_URI, request.sourceUri)
                .remove(KEY_PENDING_TRUST_QUOTE_TS)
                .commit()
        }

        walletVault = EthereumWalletVault(this)
        // Refresh and recovery check ethereumClient.configured before doing any network work.
        ethereumClient = EthereumClient(BuildConfig.ALCHEMY_API_KEY)
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // The page stays invisible until biometric unlock succeeds.
        webView = WebView(this).apply { visibility = View.INVISIBLE }
        setContentView(webView)
        configureWebView()
        // onPageFinished marks the page ready and, if the app is already unlocked, starts state
        // push and recovery.
        webView.loadUrl("file:///android_asset/ethereum.html")
    }

    override fun onResume() {
        super.onResume()
        // While locked, only the unlock prompt runs. The resume work waits for its success
        // callback, which calls resumeUnlockedApplication.
        if (!appUnlocked) {
            webView.visibility = View.INVISIBLE
            requestApplicationUnlock()
            return
        }
        resumeUnlockedApplication()
    }

    /**
     * Foreground setup: makes this app's HCE service preferred and restarts reader mode. Work that
     * talks to the page runs only after the page has loaded; before that, onPageFinished does it.
     */
    private fun resumeUnlockedApplication() {
        setPreferredHceService(true)
        refreshReaderMode()
        if (webReady) {
            pushState()
            recoverPendingSettlement()
            recoverPendingReceive()
            refreshWallet()
        }
    }

    override fun onPause() {
        // Reader mode and the preferred HCE service are tied to the foreground, so both are
        // released before super.onPause.
        nfcAdapter?.disableReaderMode(this)
        setPreferredHceService(false)
        super.onPause()
    }

    override fun onDestroy() {
        worker.shutdownNow()
        // The bridge is removed before destroy so the page cannot call into an activity that is
        // going away.
        webView.removeJavascriptInterface("DiamondNative")
        webView.destroy()
        super.onDestroy()
    }

    override fun onStop() {
        // Relocks only when the activity really leaves the screen. A rotation, or a stop while a
        // biometric prompt runs, keeps the unlock so an approval is not interrupted.
        if (!isChangingConfigurations && !authenticationRunning) {
            appUnlocked = false
            webView.visibility = View.INVISIBLE
        }
        super.onStop()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        // Remote debugging stays off, so the page and its bridge calls cannot be inspected from a
        // connected computer.
        WebView.setWebContentsDebuggingEnabled(false)
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                if (!request.isForMainFrame) return false
                return !isTrustedAssetUrl(request.url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Only the asset page counts as ready; any other finished URL leaves webReady
                // unchanged.
                if (!isTrustedAssetUrl(Uri.parse(url.orEmpty()))) return
                webReady = true
                // If the page loads before unlock, resumeUnlockedApplication does this work after
                // the prompt succeeds.
                if (!appUnlocked) return
                pushState()
                // Without a wallet, the page is told to show setup instead of starting recovery
                // and refresh.
                if (walletVault.hasWallet()) {
                    recoverPendingSettlement()
                    recoverPendingReceive()
                    refreshWallet()
                } else {
                    callJs("diamondWalletSetupRequired", JSONObject())
                }
            }
        }
        // Script is enabled for the bridge. DOM storage, content URLs, cross-origin access from
        // file URLs, caching and mixed content are all turned off.
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = false
            allowFileAccess = true
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            safeBrowsingEnabled = true
        }
        // Exposes DiamondBridge as window.DiamondNative. Its methods are called on a WebView
        // background thread, not the UI thread.
        webView.addJavascriptInterface(DiamondBridge(), "DiamondNative")
    }

    /**
     * Only file URIs whose path starts with /android_asset/ count as trusted.
     */
    private fun isTrustedAssetUrl(uri: Uri): Boolean =
        uri.scheme == "file" && uri.path.orEmpty().startsWith("/android_asset/")

    private fun requestApplicationUnlock() {
        // Returns if a prompt or dialog is already up, so repeated onResume calls do not stack
        // prompts.
        if (authenticationRunning || biometricDialogVisible || isFinishing) return
        // Only BIOMETRIC_STRONG counts. Any other canAuthenticate result, such as no enrolled
        // biometric, leads to the required dialog.
        if (BiometricManager.from(this).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            ) != BiometricManager.BIOMETRIC_SUCCESS) {
            showBiometricRequiredDialog()
            return
        }
        // Set before the prompt appears, so an onStop during authentication does not relock the
        // app.
        authenticationRunning = true
        // On success the page becomes visible and the resume work runs. On error the required
        // dialog offers settings or closing the app.
        BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            EthereumAuthenticationCallback(
                this,
                onSuccess = {
                    appUnlocked = true
                    webView.visibility = View.VISIBLE
                    resumeUnlockedApplication()
                },
                onError = { if (!isFinishing) showBiometricRequiredDialog() }
            )
        ).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock GTA VI Ethereum Wallet")
                .setDescription("Strong biometric confirmation is required to open the wallet.")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText("Close")
                .setConfirmationRequired(true)
                .build()
        )
    }

    /**
     * The dialog cannot be cancelled; the user must either close the app or open enrolment
     * settings.
     */
    private fun showBiometricRequiredDialog() {
        if (biometricDialogVisible || isFinishing) return
        biometricDialogVisible = true
        AlertDialog.Builder(this)
            .setTitle("Strong biometric required")
            .setMessage("Enroll a strong fingerprint or face biometric before using GTA VI Ethereum Wallet.")
            .setCancelable(false)
            .setNegativeButton("Close App") { _, _ ->
                biometricDialogVisible = false
                finishAndRemoveTask()
            }
            .setPositiveButton("Biometric Settings") { _, _ ->
                biometricDialogVisible = false
                // On Android 11 and later this opens enrolment limited to strong biometrics; older
                // versions open the general security settings.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Intent(Settings.ACTION_BIOMETRIC_ENROLL).putExtra(
                        Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                        BiometricManager.Authenticators.BIOMETRIC_STRONG
                    )
                } else {
                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                }
                // If no activity can handle the settings intent, the app closes instead of staying
                // behind a dismissed dialog.
                if (runCatching { startActivity(intent) }.isFailure) finishAndRemoveTask()
            }
            .setOnDismissListener { biometricDialogVisible = false }
            .show()
    }

    private fun refreshReaderMode() {
        val adapter = nfcAdapter ?: return
        // Reader mode is always disabled first. A call with receiving off therefore turns it off,
        // and a call with receiving on restarts it from a clean state.
        runCatching { adapter.disableReaderMode(this) }
        if (!readerRequested || !adapter.isEnabled) return
        // NFC-A only, with the NDEF check skipped, because the other phone answers ISO-DEP APDUs
        // rather than NDEF.
        adapter.enableReaderMode(
            this, this, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null
        )
    }

    override fun onTagDiscovered(tag: Tag) {
        // Tags are ignored unless the page asked to receive and a wallet exists.
        if (!readerRequested || !walletVault.hasWallet()) return
        val isoDep = IsoDep.get(tag) ?: run {
            pushStatus("The other device is not presenting GTA VI Ethereum Wallet.")
            return
        }
        // The APDU exchange runs on the worker, queued behind any other wallet job.
        worker.execute {
            try {
                // Each transceive may take up to eight seconds before it times out.
                isoDep.timeout = 8_000
                isoDep.connect()
                val aid = Numeric.hexStringToByteArray(AID_HEX)
                // SELECT by AID: CLA 00, INS A4, P1 04, P2 00, one-byte Lc, the AID bytes, and Le
                // 00.
                val selected = isoDep.transceive(
                    byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid + byteArrayOf(0x00)
                )
                // The response must end in 9000 and its data must equal HCE_GREETING exactly;
                // anything else is rejected.
                if (!isSuccess(selected) ||
                    selected.copyOfRange(0, selected.size - 2).toString(StandardCharsets.UTF_8) != HCE_GREETING
                ) {
                    pushStatus("Rejected: this NFC device is not GTA VI Ethereum Wallet.")
                    return@execute
                }
                val payload = readHcePayload(isoDep)
                // A payload that parses as a receipt is handled as settlement proof; anything else
                // is tried as a payment request.
                val receipt = parsePaymentReceipt(payload)
                if (receipt != null) {
                    handleIncomingReceipt(receipt)
                } else {
                    val request = parsePaymentRequest(payload)
                    if (request == null) {
                        pushStatus("No GTA VI Ethereum Wallet payment request was found.")
                    } else {
                        handleIncomingRequest(isoDep, payload, request)
                    }
                }
            } catch (_: Exception) {
                // Any I/O or parsing error, for example the phones moving apart mid-read, ends
                // with a retry hint. The finally block always closes the connection.
                pushStatus("Keep both devices together and tap Receive again.")
            } finally {
                runCatching { isoDep.close() }
            }
        }
    }

    /**
     * Receiver side of the handshake. It checks the request, sends an ack over the same
     * connection, and saves the request as the pending receive.
     */
    private fun handleIncomingRequest(iso: IsoDep, payload: String, request: DiamondPaymentRequest) {
        // Only one incoming payment at a time: a saved, matching request-and-receipt pair blocks
        // new requests until it settles.
        if (pendingIncomingPayment() != null) {
            pushStatus("The previous received transaction is still settling on Ethereum.")
            return
        }
        val receiverAddress = walletVault.address()
        if (request.senderAddress.equals(receiverAddress, ignoreCase = true)) {
            pushStatus("A wallet cannot send ETH to itself over NFC.")
            return
        }
        // A request whose timestamp differs from this clock by more than PAYMENT_REQUEST_TTL_MS,
        // in either direction, is refused.
        if (abs(System.currentTimeMillis() - request.timestamp) > PAYMENT_REQUEST_TTL_MS) {
            pushStatus("This NFC payment request expired. Ask the sender to create a new one.")
            return
        }
        try {
            // Checks at the live price that the requested wei still matches the requested USD
            // cents. A mismatch throws, and its message is shown.
            validatePaymentValue(request, ethereumClient.fetchEthUsdPrice())
        } catch (error: Exception) {
            pushStatus(error.message ?: "Unable to validate the live ETH value for this payment.")
            return
        }
        // The ack echoes the session and wei amount and names this wallet as the receiver. The
        // sender's HCE service refuses it unless these match its stored request.
        val ack = DiamondPaymentAck(request.sessionId, request.amountWei, receiverAddress, System.currentTimeMillis())
        val ackBytes = encodePaymentAck(ack).toByteArray(StandardCharsets.UTF_8)
        // Ack APDU: CLA 00, INS_ACK_SEND, P1 and P2 00, one-byte Lc, then the data. The encoded
        // ack therefore has to fit in 255 bytes.
        if (!isSuccess(
                iso.transceive(byteArrayOf(0x00, INS_ACK_SEND.toByte(), 0x00, 0x00, ackBytes.size.toByte()) + ackBytes)
            )
        ) {
            pushStatus("The sender did not acknowledge this receive request. Tap again.")
            return
        }
        // The request is saved only after the sender accepted the ack. Any older receipt is
        // removed, so pendingIncomingPayment stays null until a new receipt arrives.
        preferences.edit()
            .putString(KEY_PENDING_RECEIVE_SESSION, request.sessionId)
            .putString(KEY_PENDING_RECEIVE_AMOUNT_WEI, request.amountWei.toString())
            .putString(KEY_PENDING_RECEIVE_PAYLOAD, payload)
            .putLong(KEY_PENDING_RECEIVE_TS, System.currentTimeMillis())
            .remove(KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD)
            .commit()
        // The page receives the amount in USD cents and in ETH, plus the sender address, so the
        // user can see what is coming.
        callJs(
            "diamondIncomingRequest",
            JSONObject()
                .put("sessionId", request.sessionId)
                .put("amountUsdCents", request.amountUsdCents)
                .put("amountEth", EthereumClient.weiToEthString(request.amountWei))
                .put("senderAddress", request.senderAddress)
        )
        pushStatus("Recipient address delivered. The sender must review and approve network gas.")
    }

    private fun handleIncomingReceipt(receipt: DiamondPaymentReceipt) {
        // The receipt must belong to the request saved by handleIncomingRequest.
        // matchesIncomingReceipt compares the two for this wallet's address.
        val request = parsePaymentRequest(preferences.getString(KEY_PENDING_RECEIVE_PAYLOAD, "").orEmpty())
        if (request == null || !matchesIncomingReceipt(request, receipt, walletVault.address())) {
            pushStatus("Rejected: this receipt does not match the pending NFC payment.")
            return
        }
        // The receipt is persisted before any chain check. A crash or a still-pending transaction
        // therefore leaves it for recoverPendingReceive to finish.
        check(
            preferences.edit()
                .putString(KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD, encodePaymentReceipt(receipt))
                .commit()
        ) { "The incoming Ethereum receipt could not be saved safely." }
        notifyIncomingPending(receipt)
        pushState()
        // If another verification holds the flag, this call returns after saving. The other job
        // reads the pair again and verifies this receipt.
        if (!pendingReceiveVerificationRunning.compareAndSet(false, true)) return
        try {
            verifyAndFinalizeIncomingPayment(request, receipt)
        } catch (_: Exception) {
            // An error here leaves the receipt saved and the page showing it as pending; a later
            // refresh or resume retries it.
            notifyIncomingPending(receipt)
            pushState()
        } finally {
            pendingReceiveVerificationRunning.set(false)
        }
    }

    private fun verifyAndFinalizeIncomingPayment(request: DiamondPaymentRequest, receipt: DiamondPaymentReceipt) {
        // transferStatus checks the payment hash against the request's sender, this wallet as
        // recipient, and the receipt's wei amount.
        when (
            ethereumClient.transferStatus(
                receipt.paymentTxHash,
                request.senderAddress,
                walletVault.address(),
                receipt.amountWei
            )
        ) {
            // Still pending: the state is kept and is checked again on the next refresh or resume.
            TransferStatus.PENDING -> {
                notifyIncomingPending(receipt)
                pushState()
                return
            }
            // A failed transfer drops only the receipt. The request stays saved, so a corrected
            // receipt for the same session can still be accepted.
            TransferStatus.FAILED -> {
                preferences.edit().remove(KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD).commit()
                pushState()
                pushStatus("Rejected: Ethereum did not confirm the matching recipient transaction.")
                return
            }
            TransferStatus.CONFIRMED -> Unit
        }
        // Clearing the pending state, marking completion and adding history happen in one commit.
        // If the commit fails, check throws and the pending pair stays for another attempt.
        check(
            clearPendingReceiveState(preferences.edit())
                .putString(KEY_COMPLETED_RECEIVE_SESSION, receipt.sessionId)
                .putString(KEY_COMPLETED_RECEIVE_PAYMENT_TX, receipt.paymentTxHash)
                .putString(
                    KEY_TX_HISTORY,
                    historyWithEntry("received", receipt.amountWei, receipt.paymentTxHash, request.senderAddress)
                )
                .commit()
        ) { "Ethereum confirmed the received transaction, but its local history could not be saved." }
        // The page receives both hashes from the receipt, plus the USD amount from the request.
        callJs(
            "diamondIncomingConfirmed",
            JSONObject()
                .put("sessionId", receipt.sessionId)
                .put("amountUsdCents", request.amountUsdCents)
                .put("amountEth", EthereumClient.weiToEthString(receipt.amountWei))
                .put("paymentTxHash", receipt.paymentTxHash)
                .put("serviceTxHash", receipt.serviceTxHash)
        )
        pushState()
        refreshWallet()
    }

    private fun notifyIncomingPending(receipt: DiamondPaymentReceipt) {
        callJs(
            "diamondIncomingPending",
            JSONObject().put("sessionId", receipt.sessionId).put("paymentTxHash", receipt.paymentTxHash)
        )
    }

    private fun recoverPendingReceive() {
        // The cheap checks run on the caller's thread before a job is queued. The pair is read
        // again inside the job because the state may change while it waits.
        if (!walletVault.hasWallet() || !ethereumClient.configured || pendingIncomingPayment() == null) return
        if (!pendingReceiveVerificationRunning.compareAndSet(false, true)) return
        worker.execute {
            try {
                val (request, receipt) = pendingIncomingPayment() ?: return@execute
                verifyAndFinalizeIncomingPayment(request, receipt)
            } catch (_: Exception) {
                pushState()
            } finally {
                pendingReceiveVerificationRunning.set(false)
            }
        }
    }

    /**
     * Returns the saved request and receipt only when both parse and agree: the saved session and
     * wei fields must match the request, and the receipt must match the request for this wallet.
     * Any mismatch reads as no pending receive.
     */
    private fun pendingIncomingPayment(): Pair<DiamondPaymentRequest, DiamondPaymentReceipt>? {
        val request = parsePaymentRequest(preferences.getString(KEY_PENDING_RECEIVE_PAYLOAD, "").orEmpty())
            ?: return null
        val receipt = parsePaymentReceipt(preferences.getString(KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD, "").orEmpty())
            ?: return null
        if (preferences.getString(KEY_PENDING_RECEIVE_SESSION, "") != request.sessionId ||
            wei(KEY_PENDING_RECEIVE_AMOUNT_WEI) != request.amountWei ||
            !matchesIncomingReceipt(request, receipt, walletVault.address())
        ) return null
        return request to receipt
    }

    private fun refreshWallet() {
        // Without a wallet or a configured client there is nothing to fetch, so only the state is
        // pushed.
        if (!walletVault.hasWallet() || !ethereumClient.configured) {
            pushState()
            return
        }
        // A refresh that is already queued or running absorbs this one.
        if (!refreshRunning.compareAndSet(false, true)) return
        worker.execute {
            try {
                // One snapshot gives both balance and price, so the USD value uses the price
                // fetched alongside that balance.
                val snapshot = ethereumClient.snapshot(walletVault.address())
                callJs(
                    "diamondWalletUpdated",
                    JSONObject()
                        .put("address", snapshot.address)
                        .put("balanceWei", snapshot.balanceWei.toString())
                        .put("balanceEth", EthereumClient.weiToEthString(snapshot.balanceWei))
                        .put("usdMicrosPerEth", snapshot.price.usdMicrosPerEth)
                        .put("priceUpdatedAt", snapshot.price.updatedAtEpochMs)
                        .put(
                            "balanceUsdCents",
                            EthereumClient.weiToUsdCents(snapshot.balanceWei, snapshot.price.usdMicrosPerEth)
                        )
                )
            } catch (error: Exception) {
                callJs("diamondWalletRefreshFailed", errorJson(error))
            } finally {
                // The flag is released before pushState, so a refresh triggered by the new state
                // can start.
                refreshRunning.set(false)
                pushState()
            }
        }
    }

    /**
     * Sender side, step one: turns a USD-cent amount into a wei request and saves it as the
     * outgoing payload that DiamondHceService serves.
     */
    private fun prepareNfcSend(rawUsdCents: String) {
        worker.execute {
            try {
                // Refuses while a signed settlement or an incoming receipt is still pending, so
                // only one flow holds the wallet at a time.
                check(walletVault.hasWallet()) { "Set up the Ethereum wallet first." }
                check(pendingSignedPayment() == null) {
                    "Finish the pending Ethereum settlement before starting another transfer."
                }
                check(pendingIncomingPayment() == null) {
                    "Wait for the received Ethereum transaction to settle before sending."
                }
                // The page passes cents as a string: "1250" means $12.50. Non-numeric input throws
                // with a message for the page.
                val usdCents = rawUsdCents.toLongOrNull()
                    ?: throw IllegalStateException("Enter a valid USD amount.")
                require(usdCents > 0L) { "The payment amount must be greater than zero." }
                val snapshot = ethereumClient.snapshot(walletVault.address())
                // The price must be no more than PRICE_QUOTE_MAX_AGE_MS, two minutes, away from
                // this clock.
                requireFreshPrice(snapshot.price)
                val amountWei = EthereumClient.usdCentsToWei(usdCents, snapshot.price.usdMicrosPerEth)
                val serviceFeeWei = EthereumClient.usdCentsToWei(SERVICE_FEE_USD_CENTS, snapshot.price.usdMicrosPerEth)
                // The quote covers two transactions: the payment and the service fee.
                val gas = ethereumClient.gasQuote(2)
                // The balance must cover the amount, the service fee and the gas quote's
                // maximumTotalWei, so even the worst-case gas is affordable.
                require(snapshot.balanceWei >= amountWei + serviceFeeWei + gas.maximumTotalWei) {
                    "Insufficient ETH for the payment, service fee, and maximum network gas."
                }
                val request = DiamondPaymentRequest(
                    newSessionId(),
                    amountWei,
                    usdCents,
                    walletVault.address(),
                    snapshot.price.usdMicrosPerEth,
                    System.currentTimeMillis()
                )
                // clearTransferState and the new request, session, price and quote go through one
                // editor, so they land together in a single commit.
                clearTransferState(preferences.edit())
                    .putString(KEY_OUTGOING, encodePaymentRequest(request))
                    .putString(KEY_PENDING_SEND_SESSION, request.sessionId)
                    .putString(KEY_PENDING_SEND_AMOUNT_WEI, amountWei.toString())
                    .putLong(KEY_PENDING_SEND_AMOUNT_USD_CENTS, usdCents)
                    .putLong(KEY_PENDING_SEND_PRICE_MICROS, request.usdMicrosPerEth)
                    .putGasQuote(serviceFeeWei, gas, KEY_PENDING_SERVICE_FEE_WEI, KEY_PENDING_BASE_FEE_WEI,
                        KEY_PENDING_PRIORITY_FEE_WEI, KEY_PENDING_MAX_FEE_WEI, KEY_PENDING_FEE_QUOTE_TS)
                    .commit()
                // The session id goes to the page; confirmPendingPayment later has to receive the
                // same id.
                callJs(
                    "diamondSendPrepared",
                    quoteJson(amountWei, usdCents, serviceFeeWei, gas, snapshot.price).put("sessionId", request.sessionId)
                )
                pushState()
            } catch (error: Exception) {
                callJs("diamondSendFailed", errorJson(error))
            }
        }
    }

    /**
     * Sender side, step two: after the receiver's ack, re-prices the request and saves a fresh
     * service-fee and gas quote for confirmation.
     */
    private fun quotePendingPayment() {
        worker.execute {
            try {
                check(pendingSignedPayment() == null) {
                    "Finish the pending Ethereum settlement before reviewing another transfer."
                }
                // Throws while no matching ack is stored; the page shows the message and keeps
                // waiting.
                val request = acknowledgedRequest()
                val price = ethereumClient.fetchEthUsdPrice()
                // Re-checks the wei against the USD amount at the current price, so a large price
                // move since prepareNfcSend forces a new request.
                validatePaymentValue(request, price)
                val serviceFeeWei = EthereumClient.usdCentsToWei(SERVICE_FEE_USD_CENTS, price.usdMicrosPerEth)
                val gas = ethereumClient.gasQuote(2)
                require(
                    ethereumClient.balanceWei(walletVault.address()) >=
                        request.amountWei + serviceFeeWei + gas.maximumTotalWei
                ) { "Insufficient ETH for the payment, service fee, and maximum network gas." }
                // Overwrites the quote saved by prepareNfcSend, which also restarts its
                // FEE_QUOTE_TTL_MS window.
                preferences.edit()
                    .putGasQuote(serviceFeeWei, gas, KEY_PENDING_SERVICE_FEE_WEI, KEY_PENDING_BASE_FEE_WEI,
                        KEY_PENDING_PRIORITY_FEE_WEI, KEY_PENDING_MAX_FEE_WEI, KEY_PENDING_FEE_QUOTE_TS)
                    .commit()
                callJs(
                    "diamondPaymentReady",
                    quoteJson(request.amountWei, request.amountUsdCents, serviceFeeWei, gas, price)
                        .put("sessionId", request.sessionId)
                        .put("receiverAddress", preferences.getString(KEY_ACK_RECEIVER, ""))
                )
            } catch (error: Exception) {
                callJs("diamondSendFailed", errorJson(error))
            }
        }
    }

    // The outgoing request, once the receiving wallet's ack for it has been recorded.
    private fun acknowledgedRequest(): DiamondPaymentRequest {
        val request = parsePaymentRequest(preferences.getString(KEY_OUTGOING, "").orEmpty())
            ?: throw IllegalStateException("No pending GTA VI Ethereum Wallet payment.")
        // The stored ack fields are encoded and parsed back, so they pass the same parser that
        // checked the APDU before they are trusted.
        val ack = parsePaymentAck(
            encodePaymentAck(
                DiamondPaymentAck(
                    preferences.getString(KEY_ACK_SESSION, "").orEmpty(),
                    wei(KEY_ACK_AMOUNT_WEI),
                    preferences.getString(KEY_ACK_RECEIVER, "").orEmpty(),
                    preferences.getLong(KEY_ACK_TS, 0L)
                )
            )
        ) ?: throw IllegalStateException("Waiting for the receiving GTA VI Ethereum Wallet.")
        // The ack's receiver is not compared here. DiamondHceService already refused an ack from
        // the sender's own address.
        require(ack.sessionId == request.sessionId && ack.amountWei == request.amountWei) {
            "The NFC acknowledgement does not match this payment."
        }
        return request
    }

    private fun confirmPendingPayment(sessionId: String) {
        approveAndSign("Approve GTA VI Ethereum Wallet payment",
            "Confirm your identity to sign the Ethereum mainnet payment and disclosed service fee."
        ) {
            val request = acknowledgedRequest()
            // The page passes the session it reviewed. A different stored session means the
            // request changed after that review.
            require(request.sessionId == sessionId) { "The payment session changed. Review it again." }
            // Exact string match with the active wallet, so a request made under a different
            // wallet cannot be signed by this one.
            require(walletVault.address() == request.senderAddress) {
                "The active wallet does not match this payment request."
            }
            // Throws if the quote saved by quotePendingPayment is older than FEE_QUOTE_TTL_MS or
            // if any of its values is missing.
            val quote = storedQuote(KEY_PENDING_SERVICE_FEE_WEI, KEY_PENDING_BASE_FEE_WEI,
                KEY_PENDING_PRIORITY_FEE_WEI, KEY_PENDING_MAX_FEE_WEI, KEY_PENDING_FEE_QUOTE_TS)
            // The receiver address comes from the stored ack; the quoted service fee and gas fill
            // the fee and gas fields.
            SignedPayment(
                request.sessionId,
                SIGNED_PAYMENT_ORIGIN_NFC,
                request.amountWei,
                request.amountUsdCents,
                quote.first,
                preferences.getString(KEY_ACK_RECEIVER, "").orEmpty(),
                quote.second
            )
        }
    }

    /**
     * Prices the Trust Wallet request saved in onCreate and stores its wei amount, USD cents,
     * price and fee quote for confirmTrustPayment.
     */
    private fun quoteTrustPayment() {
        worker.execute {
            try {
                check(walletVault.hasWallet()) { "Set up the Ethereum wallet first." }
                check(pendingSignedPayment() == null) {
                    "Finish the pending Ethereum settlement before reviewing another transfer."
                }
                val address = preferences.getString(KEY_PENDING_TRUST_ADDRESS, "").orEmpty()
                require(isEthereumAddress(address)) { "The Trust Wallet request has no valid Ethereum address." }
                require(!address.equals(walletVault.address(), ignoreCase = true)) {
                    "The Trust Wallet request pays this wallet."
                }
                // The amount is a decimal USD string such as "12.345". Anything unparsable, zero
                // or negative is refused.
                val usd = preferences.getString(KEY_PENDING_TRUST_USDC_AMOUNT, "").orEmpty().toBigDecimalOrNull()
                require(usd != null && usd > BigDecimal.ZERO) { "The Trust Wallet request has no valid amount." }
                val price = ethereumClient.fetchEthUsdPrice()
                requireFreshPrice(price)
                val amountWei = EthereumClient.usdAmountToWei(usd, price.usdMicrosPerEth)
                // Dollars to cents with half-up rounding: 12.345 becomes 1234.5 and then 1235.
                // longValueExact throws if the result does not fit in a Long.
                val amountUsdCents = usd.movePointRight(2).setScale(0, RoundingMode.HALF_UP).longValueExact()
                val serviceFeeWei = EthereumClient.usdCentsToWei(SERVICE_FEE_USD_CENTS, price.usdMicrosPerEth)
                val gas = ethereumClient.gasQuote(2)
                require(
                    ethereumClient.balanceWei(walletVault.address()) >= amountWei + serviceFeeWei + gas.maximumTotalWei
                ) { "Insufficient ETH for the payment, service fee, and maximum network gas." }
                preferences.edit()
                    .putString(KEY_PENDING_TRUST_AMOUNT_WEI, amountWei.toString())
                    .putLong(KEY_PENDING_TRUST_AMOUNT_USD_CENTS, amountUsdCents)
                    .putLong(KEY_PENDING_TRUST_PRICE_MICROS, price.usdMicrosPerEth)
                    .putGasQuote(serviceFeeWei, gas, KEY_PENDING_TRUST_SERVICE_FEE_WEI, KEY_PENDING_TRUST_BASE_FEE_WEI,
                        KEY_PENDING_TRUST_PRIORITY_FEE_WEI, KEY_PENDING_TRUST_MAX_FEE_WEI, KEY_PENDING_TRUST_QUOTE_TS)
                    .commit()
                callJs(
                    "diamondTrustReady",
                    quoteJson(amountWei, amountUsdCents, serviceFeeWei, gas, price).put("receiverAddress", address)
                )
            } catch (error: Exception) {
                callJs("diamondSendFailed", errorJson(error))
            }
        }
    }

    private fun confirmTrustPayment() {
        approveAndSign("Approve Trust Wallet payment",
            "Confirm your identity to sign the Ethereum mainnet payment and disclosed service fee."
        ) {
            val quote = storedQuote(KEY_PENDING_TRUST_SERVICE_FEE_WEI, KEY_PENDING_TRUST_BASE_FEE_WEI,
                KEY_PENDING_TRUST_PRIORITY_FEE_WEI, KEY_PENDING_TRUST_MAX_FEE_WEI, KEY_PENDING_TRUST_QUOTE_TS)
            SignedPayment(
                newSessionId(),
                SIGNED_PAYMENT_ORIGIN_TRUST,
                requiredWei(wei(KEY_PENDING_TRUST_AMOUNT_WEI)),
                preferences.getLong(KEY_PENDING_TRUST_AMOUNT_USD_CENTS, 0L),
                quote.first,
                preferences.getString(KEY_PENDING_TRUST_ADDRESS, "").orEmpty(),
                quote.second
            )
        }
    }

    // After approval, signs the payment and service fee of [payment], saves them and settles them.
    private fun approveAndSign(title: String, description: String, payment: () -> SignedPayment) {
        // Signing starts only after a successful biometric prompt; prompt errors are reported to
        // the page through diamondSendFailed.
        authenticate(title, description, onError = { message -> callJs("diamondSendFailed", errorJson(message)) }) {
            worker.execute {
                // The same flag guards recoverPendingSettlement, so signing and resuming a
                // settlement never run together.
                if (!pendingBroadcastRunning.compareAndSet(false, true)) {
                    callJs("diamondSendFailed", errorJson("Ethereum settlement is already in progress."))
                    return@execute
                }
                try {
                    // Checked again on the worker, because another job may have saved a signed
                    // payment after the page showed its review.
                    check(pendingSignedPayment() == null) { "A signed Ethereum settlement is already pending." }
                    // payment() runs here on the worker, so its checks see the state as it is at
                    // signing time.
                    val unsigned = payment()
                    // Both transactions are signed with the approved quote. Both callers put the
                    // stored gas quote in the gas field.
                    val prepared = ethereumClient.prepareNfcPayment(
                        walletVault.credentials(),
                        unsigned.receiverAddress,
                        unsigned.amountWei,
                        unsigned.serviceFeeWei,
                        unsigned.gas!!
                    )
                    // Both signed transactions are saved with all progress flags false before any
                    // broadcast. A crash after this point resumes at broadcast instead of signing
                    // again.
                    check(
                        preferences.edit()
                            .putString(KEY_SIGNED_PAYMENT_SESSION, unsigned.sessionId)
                            .putString(KEY_SIGNED_PAYMENT_ORIGIN, unsigned.origin)
                            .putString(KEY_SIGNED_PAYMENT_AMOUNT_WEI, unsigned.amountWei.toString())
                            .putLong(KEY_SIGNED_PAYMENT_AMOUNT_USD_CENTS, unsigned.amountUsdCents)
                            .putString(KEY_SIGNED_SERVICE_AMOUNT_WEI, unsigned.serviceFeeWei.toString())
                            .putString(KEY_SIGNED_PAYMENT_RECEIVER, unsigned.receiverAddress)
                            .putString(KEY_SIGNED_PAYMENT_RAW, prepared.paymentRawTransaction)
                            .putString(KEY_SIGNED_PAYMENT_HASH, prepared.paymentTxHash)
                            .putString(KEY_SIGNED_SERVICE_RAW, prepared.serviceRawTransaction)
                            .putString(KEY_SIGNED_SERVICE_HASH, prepared.serviceTxHash)
                            .putBoolean(KEY_SIGNED_PAYMENT_ACCEPTED, false)
                            .putBoolean(KEY_SIGNED_SERVICE_ACCEPTED, false)
                            .putBoolean(KEY_SIGNED_RECEIPT_READY, false)
                            .putLong(KEY_SIGNED_PAYMENT_TS, System.currentTimeMillis())
                            .commit()
                    ) { "Unable to save the signed Ethereum settlement safely." }
                    pushState()
                    // Broadcast and confirmation continue in the same job, still under the flag.
                    processPendingSettlement()
                } catch (error: Exception) {
                    reportSettlementFailure(error)
                } finally {
                    pendingBroadcastRunning.set(false)
                }
            }
        }
    }

    /**
     * Moves a saved settlement forward in steps that can be repeated: broadcast once, publish the
     * NFC receipt once, then check both transfers. The state is cleared only when both are
     * confirmed, and each saved flag lets a retry skip steps already done.
     */
    private fun processPendingSettlement() {
        val pending = pendingSignedPayment() ?: return
        val prepared = pending.prepared!!
        callJs(
            "diamondSettlementResuming",
            JSONObject()
                .put("sessionId", pending.sessionId)
                .put("paymentTxHash", prepared.paymentTxHash)
                .put("serviceTxHash", prepared.serviceTxHash)
        )
        // Broadcasts unless both accepted flags were saved. A retry resends the same signed
        // transactions, so their hashes do not change.
        if (!preferences.getBoolean(KEY_SIGNED_PAYMENT_ACCEPTED, false) ||
            !preferences.getBoolean(KEY_SIGNED_SERVICE_ACCEPTED, false)
        ) {
            ethereumClient.broadcastPreparedNfcPayment(prepared)
            // Both flags are set together because broadcastPreparedNfcPayment sends the payment
            // and the fee in one call.
            check(
                preferences.edit()
                    .putBoolean(KEY_SIGNED_PAYMENT_ACCEPTED, true)
                    .putBoolean(KEY_SIGNED_SERVICE_ACCEPTED, true)
                    .commit()
            ) { "The Ethereum transactions were accepted, but local settlement state could not be saved." }
        }
        // Only NFC settlements publish a receipt, because a Trust payment has no receiving phone
        // to read one. The saved flag keeps the receipt timestamp from being rewritten on a retry.
        if (pending.origin == SIGNED_PAYMENT_ORIGIN_NFC && !preferences.getBoolean(KEY_SIGNED_RECEIPT_READY, false)) {
            // The receipt the receiving phone reads next carries both transaction hashes.
            check(
                receiptState(clearPendingSendRequest(preferences.edit()), pending, System.currentTimeMillis())
                    .putBoolean(KEY_SIGNED_RECEIPT_READY, true)
                    .commit()
            ) { "Ethereum accepted the settlement, but its NFC receipt could not be saved." }
        }
        callJs(
            "diamondPaymentBroadcast",
            JSONObject()
                .put("sessionId", pending.sessionId)
                .put("paymentTxHash", prepared.paymentTxHash)
                .put("serviceTxHash", prepared.serviceTxHash)
        )
        val sender = walletVault.address()
        // Each transfer is checked against this wallet as sender and the expected recipient and
        // wei amount.
        val paymentStatus = ethereumClient.transferStatus(
            prepared.paymentTxHash, sender, pending.receiverAddress, pending.amountWei
        )
        val feeStatus = ethereumClient.transferStatus(
            prepared.serviceTxHash, sender, SERVICE_FEE_ADDRESS, pending.serviceFeeWei
        )
        // A failed transfer throws and leaves the saved settlement in place.
        // reportSettlementFailure then shows it as pending rather than clearing it.
        check(paymentStatus != TransferStatus.FAILED) {
            "Ethereum marked the recipient transaction as failed. The saved settlement remains locked for review."
        }
        check(feeStatus != TransferStatus.FAILED) {
            "Ethereum marked the service-fee transaction as failed. The saved settlement remains locked for review."
        }
        // If either transfer is still pending, the state stays saved and the next refresh or
        // resume checks again.
        if (paymentStatus != TransferStatus.CONFIRMED || feeStatus != TransferStatus.CONFIRMED) {
            callJs(
                "diamondSettlementConfirming",
                JSONObject()
                    .put("sessionId", pending.sessionId)
                    .put("paymentConfirmed", paymentStatus == TransferStatus.CONFIRMED)
                    .put("serviceConfirmed", feeStatus == TransferStatus.CONFIRMED)
            )
            pushState()
            return
        }
        val history = historyWithEntry("sent", pending.amountWei, prepared.paymentTxHash, pending.receiverAddress)
        // Trust and NFC settlements clear different state. The NFC branch rewrites the receipt
        // with its stored timestamp, or the current time if none is stored.
        val saved = if (pending.origin == SIGNED_PAYMENT_ORIGIN_TRUST) {
            clearTrustSettlementState(preferences.edit())
        } else {
            // The receipt stays served after the transfer state is cleared.
            receiptState(
                clearTransferState(preferences.edit()), pending, preferences.getLong(KEY_RECEIPT_TS, System.currentTimeMillis())
            )
        }.putString(KEY_TX_HISTORY, history).commit()
        // If the final commit fails, check throws and the settlement stays saved, so history is
        // never written without clearing, or the reverse.
        check(saved) { "Ethereum confirmed the settlement, but its local history could not be saved." }
        callJs(
            "diamondPaymentSettled",
            JSONObject()
                .put("sessionId", pending.sessionId)
                .put("origin", pending.origin)
                .put("paymentTxHash", prepared.paymentTxHash)
                .put("serviceTxHash", prepared.serviceTxHash)
        )
        pushState()
        refreshWallet()
    }

    /**
     * Writes the receipt fields under the keys that DiamondHceService reads to build the receipt
     * payload.
     */
    private fun receiptState(editor: SharedPreferences.Editor, pending: SignedPayment, timestamp: Long) =
        editor.putString(KEY_RECEIPT_SESSION, pending.sessionId)
            .putString(KEY_RECEIPT_AMOUNT_WEI, pending.amountWei.toString())
            .putString(KEY_RECEIPT_RECEIVER, pending.receiverAddress)
            .putString(KEY_RECEIPT_PAYMENT_TX, pending.prepared!!.paymentTxHash)
            .putString(KEY_RECEIPT_SERVICE_TX, pending.prepared.serviceTxHash)
            .putLong(KEY_RECEIPT_TS, timestamp)

    private fun recoverPendingSettlement() {
        // Called on resume, on page load and from the bridge refresh. The flag ensures only one
        // settlement job is queued or running.
        if (!ethereumClient.configured || pendingSignedPayment() == null) return
        if (!pendingBroadcastRunning.compareAndSet(false, true)) return
        worker.execute {
            try {
                processPendingSettlement()
            } catch (error: Exception) {
                reportSettlementFailure(error)
            } finally {
                pendingBroadcastRunning.set(false)
            }
        }
    }

    private fun reportSettlementFailure(error: Exception) {
        // With a signed settlement saved, the error means the settlement waits for a retry rather
        // than being lost; otherwise it is a plain send failure.
        val pending = pendingSignedPayment()
        if (pending == null) {
            callJs("diamondSendFailed", errorJson(error))
            return
        }
        callJs(
            "diamondSettlementPending",
            JSONObject()
                .put("message", error.message ?: "Ethereum settlement is waiting to retry.")
                .put("paymentTxHash", pending.prepared!!.paymentTxHash)
                .put("paymentAccepted", preferences.getBoolean(KEY_SIGNED_PAYMENT_ACCEPTED, false))
        )
        pushState()
    }

    /**
     * Rebuilds the signed settlement from preferences and accepts it only if every field is well
     * formed. Partial or cleared state reads as null, and null is what allows new sends, exports
     * and imports.
     */
    private fun pendingSignedPayment(): SignedPayment? {
        val payment = SignedPayment(
            preferences.getString(KEY_SIGNED_PAYMENT_SESSION, "").orEmpty(),
            preferences.getString(KEY_SIGNED_PAYMENT_ORIGIN, "").orEmpty(),
            wei(KEY_SIGNED_PAYMENT_AMOUNT_WEI),
            preferences.getLong(KEY_SIGNED_PAYMENT_AMOUNT_USD_CENTS, 0L),
            wei(KEY_SIGNED_SERVICE_AMOUNT_WEI),
            preferences.getString(KEY_SIGNED_PAYMENT_RECEIVER, "").orEmpty(),
            prepared = PreparedNfcPayment(
                preferences.getString(KEY_SIGNED_PAYMENT_RAW, "").orEmpty(),
                preferences.getString(KEY_SIGNED_PAYMENT_HASH, "").orEmpty(),
                preferences.getString(KEY_SIGNED_SERVICE_RAW, "").orEmpty(),
                preferences.getString(KEY_SIGNED_SERVICE_HASH, "").orEmpty()
            )
        )
        // wei() turns a missing amount into zero, which these checks reject, so a half-written
        // settlement never counts as pending.
        if (
            !isDiamondSessionId(payment.sessionId) ||
            payment.origin !in setOf(SIGNED_PAYMENT_ORIGIN_NFC, SIGNED_PAYMENT_ORIGIN_TRUST) ||
            payment.amountWei <= BigInteger.ZERO ||
            payment.serviceFeeWei <= BigInteger.ZERO ||
            !isEthereumAddress(payment.receiverAddress) ||
            !EthereumClient.isSignedTransaction(payment.prepared!!.paymentRawTransaction) ||
            !EthereumClient.isSignedTransaction(payment.prepared.serviceRawTransaction) ||
            !isTransactionHash(payment.prepared.paymentTxHash) ||
            !isTransactionHash(payment.prepared.serviceTxHash) ||
            preferences.getLong(KEY_SIGNED_PAYMENT_TS, 0L) <= 0L
        ) return null
        return payment
    }

    private fun quoteExport(rawAddress: String, rawEthAmount: String) {
        worker.execute {
            try {
                check(pendingSignedPayment() == null) { "Finish the pending Ethereum settlement before exporting ETH." }
                check(pendingIncomingPayment() == null) {
                    "Wait for the received Ethereum transaction to settle before exporting ETH."
                }
                val address = rawAddress.trim()
                require(isEthereumAddress(address)) { "Enter a valid Ethereum mainnet address." }
                require(!address.equals(walletVault.address(), ignoreCase = true)) { "The export address is this wallet." }
                // Convert.toWei scales ether to wei, and toBigIntegerExact throws on a fractional
                // wei, so "0.0000000000000000001" is refused along with text, zero and negative
                // amounts.
                val amountWei = runCatching { Convert.toWei(rawEthAmount.trim(), Convert.Unit.ETHER).toBigIntegerExact() }
                    .getOrNull()?.takeIf { it > BigInteger.ZERO }
                    ?: throw IllegalArgumentException("Enter a valid ETH amount.")
                val price = ethereumClient.fetchEthUsdPrice()
                // The service fee is priced from the same fetched price that is shown to the user.
                val serviceFeeWei = EthereumClient.usdCentsToWei(SERVICE_FEE_USD_CENTS, price.usdMicrosPerEth)
                val gas = ethereumClient.gasQuote(2)
                require(
                    ethereumClient.balanceWei(walletVault.address()) >= amountWei + serviceFeeWei + gas.maximumTotalWei
                ) { "Insufficient ETH for the export, \$4.99 service fee, and maximum network gas." }
                // The export quote is kept under its own keys, separate from the NFC and Trust
                // quotes.
                preferences.edit()
                    .putString(KEY_PENDING_EXPORT_ADDRESS, address)
                    .putString(KEY_PENDING_EXPORT_AMOUNT_WEI, amountWei.toString())
                    .putGasQuote(serviceFeeWei, gas, KEY_PENDING_EXPORT_SERVICE_FEE_WEI, KEY_PENDING_EXPORT_BASE_FEE_WEI,
                        KEY_PENDING_EXPORT_PRIORITY_FEE_WEI, KEY_PENDING_EXPORT_MAX_FEE_WEI, KEY_PENDING_EXPORT_QUOTE_TS)
                    .commit()
                callJs(
                    "diamondExportReady",
                    quoteJson(
                        amountWei, EthereumClient.weiToUsdCents(amountWei, price.usdMicrosPerEth), serviceFeeWei, gas, price
                    ).put("address", address)
                )
            } catch (error: Exception) {
                callJs("diamondExportFailed", errorJson(error))
            }
        }
    }

    private fun confirmExport() {
        authenticate(
            "Approve ETH export",
            "Confirm the Ethereum mainnet export and disclosed \$4.99 service fee transfer.",
            onError = { message -> callJs("diamondExportFailed", errorJson(message)) }
        ) {
            worker.execute {
                try {
                    // Exports are not saved as a signed settlement: broadcastExport signs and
                    // sends in one call, using the approved quote.
                    check(pendingSignedPayment() == null) { "Finish the pending Ethereum settlement before exporting ETH." }
                    val quote = storedQuote(KEY_PENDING_EXPORT_SERVICE_FEE_WEI, KEY_PENDING_EXPORT_BASE_FEE_WEI,
                        KEY_PENDING_EXPORT_PRIORITY_FEE_WEI, KEY_PENDING_EXPORT_MAX_FEE_WEI, KEY_PENDING_EXPORT_QUOTE_TS)
                    val address = preferences.getString(KEY_PENDING_EXPORT_ADDRESS, "").orEmpty()
                    val amountWei = requiredWei(wei(KEY_PENDING_EXPORT_AMOUNT_WEI))
                    val broadcast = ethereumClient.broadcastExport(
                        walletVault.credentials(), address, amountWei, quote.first, quote.second
                    )
                    // Removing the quote means a second confirm finds it expired or missing.
                    // History records the payment hash and the destination.
                    preferences.edit()
                        .remove(KEY_PENDING_EXPORT_ADDRESS)
                        .remove(KEY_PENDING_EXPORT_AMOUNT_WEI)
                        .remove(KEY_PENDING_EXPORT_SERVICE_FEE_WEI)
                        .remove(KEY_PENDING_EXPORT_BASE_FEE_WEI)
                        .remove(KEY_PENDING_EXPORT_PRIORITY_FEE_WEI)
                        .remove(KEY_PENDING_EXPORT_MAX_FEE_WEI)
                        .remove(KEY_PENDING_EXPORT_QUOTE_TS)
                        .putString(KEY_TX_HISTORY, historyWithEntry("exported", amountWei, broadcast.paymentTxHash, address))
                        .commit()
                    callJs(
                        "diamondExportBroadcast",
                        JSONObject()
                            .put("paymentTxHash", broadcast.paymentTxHash)
                            .put("serviceTxHash", broadcast.serviceTxHash)
                    )
                    refreshWallet()
                } catch (error: Exception) {
                    callJs("diamondExportFailed", errorJson(error))
                }
            }
        }
    }

    private fun requestWalletSetup() {
        // An existing wallet is never replaced here; only the state is pushed.
        if (walletVault.hasWallet()) {
            pushState()
            return
        }
        authenticate(
            "Create GTA VI Ethereum Wallet",
            "Confirm your identity to protect the new recovery phrase on this device.",
            onError = { message -> callJs("diamondWalletSetupFailed", errorJson(message)) }
        ) {
            worker.execute {
                try {
                    val wallet = walletVault.createWallet()
                    callJs("diamondWalletCreated", JSONObject().put("address", wallet.address))
                    pushState()
                    refreshWallet()
                } catch (error: Exception) {
                    callJs("diamondWalletSetupFailed", errorJson(error))
                }
            }
        }
    }

    private fun revealRecoveryPhrase() {
        authenticate("Reveal recovery phrase", "Anyone with these words can take every asset in this wallet.") {
            worker.execute {
                try {
                    // The phrase is read on the worker and shown on the UI thread in a
                    // screenshot-blocked dialog; it never goes to the page.
                    val phrase = walletVault.revealMnemonic()
                    runOnUiThread { showRecoveryPhraseDialog(phrase) }
                } catch (error: Exception) {
                    callJs("diamondWalletOperationFailed", errorJson(error))
                }
            }
        }
    }

    private fun showImportDialog() {
        runOnUiThread {
            // Refused while a signed settlement is saved; the check is repeated on the worker
            // after authentication.
            if (pendingSignedPayment() != null) {
                callJs(
                    "diamondWalletOperationFailed",
                    errorJson("Finish the pending Ethereum settlement before replacing this wallet.")
                )
                return@runOnUiThread
            }
            val input = EditText(this).apply {
                minLines = 4
                maxLines = 8
                // The visible-password variation with suggestions off keeps keyboard suggestions
                // away from the typed words.
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                // Excludes the field and its descendants from autofill.
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                hint = "Enter 12, 15, 18, 21, or 24 BIP-39 words"
                setPadding(42, 22, 42, 22)
            }
            val dialog = AlertDialog.Builder(this)
                .setTitle("Import Ethereum wallet")
                .setMessage("This replaces the current GTA VI Ethereum Wallet on this device. Confirm your backup before continuing.")
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Continue") { _, _ ->
                    val phrase = input.text.toString()
                    // The field is cleared as soon as its text is copied, before the prompt
                    // appears.
                    input.text.clear()
                    authenticate("Import Ethereum wallet", "Confirm your identity to replace the active wallet.") {
                        worker.execute {
                            try {
                                check(pendingSignedPayment() == null) {
                                    "Finish the pending Ethereum settlement before replacing this wallet."
                                }
                                val wallet = walletVault.importWallet(phrase)
                                callJs("diamondWalletImported", JSONObject().put("address", wallet.address))
                                pushState()
                                refreshWallet()
                            } catch (error: Exception) {
                                callJs("diamondWalletOperationFailed", errorJson(error))
                            }
                        }
                    }
                }
                .create()
            dialog.setOnShowListener {
                // FLAG_SECURE blocks screenshots and screen recording of the dialog while it is
                // shown.
                dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isAllCaps = false
            }
            dialog.show()
        }
    }

    private fun showRecoveryPhraseDialog(phrase: String) {
        val content = TextView(this).apply {
            text = phrase
            textSize = 18f
            setTextIsSelectable(true)
            setPadding(48, 28, 48, 28)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Recovery phrase")
            .setMessage("Write these words down in order and keep them offline. GTA VI Ethereum Wallet support will never ask for them.")
            .setView(content)
            .setPositiveButton("Close", null)
            .create()
        // Same screen-capture block as the import dialog, applied before the phrase is visible.
        dialog.setOnShowListener { dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE) }
        dialog.show()
    }

    private fun setPreferredHceService(preferred: Boolean) {
        val adapter = nfcAdapter ?: return
        // Failures are swallowed, for example on a device without card emulation, so the lifecycle
        // calls never throw here.
        runCatching {
            val emulation = CardEmulation.getInstance(adapter)
            if (preferred) {
                emulation.setPreferredService(this, ComponentName(this, DiamondHceService::class.java))
            } else {
                emulation.unsetPreferredService(this)
            }
        }
    }

    /**
     * Shared gate for signing and wallet actions. The checks run on the UI thread, and onSuccess
     * runs on the main executor after the prompt succeeds; that is why callers move their work to
     * the worker.
     */
    private fun authenticate(
        title: String,
        description: String,
        onError: (String) -> Unit = { message -> callJs("diamondWalletOperationFailed", errorJson(message)) },
        onSuccess: () -> Unit
    ) {
        runOnUiThread {
            // Only one prompt at a time; a second request fails at once through onError.
            if (authenticationRunning) {
                onError("Authentication is already in progress.")
                return@runOnUiThread
            }
            if (BiometricManager.from(this).canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                ) != BiometricManager.BIOMETRIC_SUCCESS
            ) {
                onError("Enroll a strong biometric before using GTA VI Ethereum Wallet.")
                return@runOnUiThread
            }
            // The wallet key is prepared before prompting, so a key problem is reported as an
            // error instead of showing a prompt that cannot succeed.
            val keyError = runCatching { walletVault.ensureAuthenticationKey() }.exceptionOrNull()
            if (keyError != null) {
                onError(keyError.message ?: "Unable to access the secure wallet key.")
                return@runOnUiThread
            }
            authenticationRunning = true
            BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                EthereumAuthenticationCallback(this, onSuccess, onError)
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

    /**
     * Writes the fee and gas values as decimal strings and stamps the quote time; storedQuote
     * reads them back with the same five keys.
     */
    private fun SharedPreferences.Editor.putGasQuote(
        serviceFeeWei: BigInteger,
        gas: GasQuote,
        serviceKey: String,
        baseKey: String,
        priorityKey: String,
        maxKey: String,
        timestampKey: String
    ): SharedPreferences.Editor =
        putString(serviceKey, serviceFeeWei.toString())
            .putString(baseKey, gas.baseFeePerGas.toString())
            .putString(priorityKey, gas.priorityFeePerGas.toString())
            .putString(maxKey, gas.maxFeePerGas.toString())
            .putLong(timestampKey, System.currentTimeMillis())

    // The saved service fee and two-transaction gas quote, while the quote is fresh.
    private fun storedQuote(
        serviceKey: String,
        baseKey: String,
        priorityKey: String,
        maxKey: String,
        timestampKey: String
    ): Pair<BigInteger, GasQuote> {
        // Quotes older than FEE_QUOTE_TTL_MS, two minutes, are refused. A missing timestamp reads
        // as 0, so it is always expired.
        require(System.currentTimeMillis() - preferences.getLong(timestampKey, 0L) <= FEE_QUOTE_TTL_MS) {
            "The network fee quote expired. Review the payment again."
        }
        // Every value must be positive. The transaction count is fixed at 2 to match the
        // gasQuote(2) calls that made the quote.
        return requiredWei(wei(serviceKey)) to
            GasQuote(requiredWei(wei(baseKey)), requiredWei(wei(priorityKey)), requiredWei(wei(maxKey)), 2)
    }

    /**
     * Missing or non-numeric values read as zero, which requiredWei and the settlement checks
     * treat as invalid.
     */
    private fun wei(key: String): BigInteger =
        preferences.getString(key, "").orEmpty().toBigIntegerOrNull() ?: BigInteger.ZERO

    /**
     * Builds the review payload for the page. ETH strings use 18 decimal places, and the maximum
     * gas is also given in USD cents at the quoted price.
     */
    private fun quoteJson(
        amountWei: BigInteger,
        amountUsdCents: Long,
        serviceFeeWei: BigInteger,
        gas: GasQuote,
        price: EthPriceQuote
    ): JSONObject = JSONObject()
        .put("amountUsdCents", amountUsdCents)
        .put("amountWei", amountWei.toString())
        .put("amountEth", EthereumClient.weiToEthString(amountWei, 18))
        .put("serviceFeeUsdCents", SERVICE_FEE_USD_CENTS)
        .put("serviceFeeWei", serviceFeeWei.toString())
        .put("serviceFeeEth", EthereumClient.weiToEthString(serviceFeeWei, 18))
        .put("serviceFeeAddress", SERVICE_FEE_ADDRESS)
        .put("networkFeeEth", EthereumClient.weiToEthString(gas.estimatedTotalWei, 18))
        .put("networkFeeMaxEth", EthereumClient.weiToEthString(gas.maximumTotalWei, 18))
        .put("networkFeeMaxUsdCents", EthereumClient.weiToUsdCents(gas.maximumTotalWei, price.usdMicrosPerEth))
        .put("usdMicrosPerEth", price.usdMicrosPerEth)

    private fun requireFreshPrice(price: EthPriceQuote) {
        // abs accepts a price timestamp up to two minutes ahead of this clock as well as behind
        // it.
        require(abs(System.currentTimeMillis() - price.updatedAtEpochMs) <= PRICE_QUOTE_MAX_AGE_MS) {
            "The ETH/USD price is stale. Check the connection and try again."
        }
    }

    private fun validatePaymentValue(request: DiamondPaymentRequest, currentPrice: EthPriceQuote) {
        requireFreshPrice(currentPrice)
        val currentUsdValue = EthereumClient.weiToUsdCents(request.amountWei, currentPrice.usdMicrosPerEth)
        // Allows a 1% drift of the requested USD value, but never less than two cents.
        val tolerance = maxOf(MIN_PAYMENT_VALUE_TOLERANCE_CENTS, request.amountUsdCents / PAYMENT_VALUE_TOLERANCE_DIVISOR)
        // For a $50.00 request (5000 cents) the tolerance is 5000 / 100 = 50 cents. For a $1.00
        // request, division gives 1, but the minimum raises it to 2.
        require(abs(currentUsdValue - request.amountUsdCents) <= tolerance) {
            "The ETH/USD value moved or does not match the NFC request. Start the payment again."
        }
    }

    /**
     * Recomputed from preferences on every call, so the page receives the state as of the latest
     * commit.
     */
    private fun nativeStateJson(): JSONObject {
        val request = parsePaymentRequest(preferences.getString(KEY_OUTGOING, "").orEmpty())
        val settlement = pendingSignedPayment()
        val incoming = pendingIncomingPayment()
        return JSONObject()
            .put("walletReady", walletVault.hasWallet())
            .put("address", walletVault.address())
            .put("alchemyConfigured", ethereumClient.configured)
            .put("nfcAvailable", nfcAdapter != null)
            .put("nfcEnabled", nfcAdapter?.isEnabled == true)
            .put("reader", readerRequested)
            .put("sendSession", request?.sessionId ?: "")
            .put("sendAmountUsdCents", request?.amountUsdCents ?: 0L)
            .put("ackSession", preferences.getString(KEY_ACK_SESSION, ""))
            .put("ackReceiver", preferences.getString(KEY_ACK_RECEIVER, ""))
            .put("settlementPending", settlement != null)
            .put("settlementOrigin", settlement?.origin.orEmpty())
            .put("settlementPaymentTxHash", settlement?.prepared?.paymentTxHash.orEmpty())
            .put("settlementServiceTxHash", settlement?.prepared?.serviceTxHash.orEmpty())
            .put("incomingSettlementPending", incoming != null)
            .put("incomingPaymentTxHash", incoming?.second?.paymentTxHash.orEmpty())
            .put("trustAddress", preferences.getString(KEY_PENDING_TRUST_ADDRESS, ""))
            .put("trustAmountUsd", preferences.getString(KEY_PENDING_TRUST_USDC_AMOUNT, ""))
            .put("history", historyArray())
    }

    private fun pushState() {
        // State pushes before the page is ready are dropped; onPageFinished sends the first one.
        if (webReady) callJs("diamondNativeStateChanged", nativeStateJson())
    }

    private fun pushStatus(message: String) {
        callJs("diamondNativeStatus", JSONObject().put("message", message))
    }

    private fun callJs(functionName: String, payload: JSONObject) {
        if (!webReady) return
        // The JSON payload travels Base64-encoded so it can be embedded safely in the script.
        val encoded = Base64.encodeToString(payload.toString().toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
        runOnUiThread {
            // Nothing is called if the page has not defined the function. TextDecoder rebuilds
            // UTF-8 text from atob's byte string, which atob alone would garble.
            webView.evaluateJavascript(
                "if(window.$functionName){window.$functionName(JSON.parse(" +
                    "new TextDecoder().decode(Uint8Array.from(atob('$encoded'),function(c){" +
                    "return c.charCodeAt(0);}))))}",
                null
            )
        }
    }

    private fun historyWithEntry(type: String, amountWei: BigInteger, transactionHash: String, counterparty: String): String {
        val existing = historyArray()
        val updated = JSONArray().put(
            JSONObject()
                .put("type", type)
                .put("amountWei", amountWei.toString())
                .put("amountEth", EthereumClient.weiToEthString(amountWei))
                .put("transactionHash", transactionHash)
                .put("counterparty", counterparty)
                .put("timestamp", System.currentTimeMillis())
        )
        // The new entry goes first, followed by at most MAX_HISTORY - 1 older entries, so the list
        // never holds more than 100.
        for (index in 0 until minOf(existing.length(), MAX_HISTORY - 1)) updated.put(existing.getJSONObject(index))
        return updated.toString()
    }

    private fun historyArray(): JSONArray =
        runCatching { JSONArray(preferences.getString(KEY_TX_HISTORY, "[]")) }.getOrDefault(JSONArray())

    // Reads the HCE payload in chunks (P1 = chunk index) until a failed, empty or short response.
    private fun readHcePayload(iso: IsoDep): String {
        val output = mutableListOf<Byte>()
        // At most 32 chunks are requested, with P1 as the chunk index, matching payloadChunk in
        // DiamondHceService.
        for (index in 0 until 32) {
            val response = iso.transceive(byteArrayOf(0x00, INS_GET_PAYLOAD.toByte(), index.toByte(), 0x00, 0x00))
            if (!isSuccess(response)) break
            val chunk = response.copyOfRange(0, response.size - 2)
            output += chunk.toList()
            // A full-size chunk may still be the last one; the next request then gets an empty
            // 9000, and this check ends the loop.
            if (chunk.size < HCE_CHUNK_SIZE) break
        }
        return output.toByteArray().toString(StandardCharsets.UTF_8)
    }

    // A payment to sign: what it pays, to whom, and the approved service fee and gas quote.
    private data class SignedPayment(
        val sessionId: String,
        val origin: String,
        val amountWei: BigInteger,
        val amountUsdCents: Long,
        val serviceFeeWei: BigInteger,
        val receiverAddress: String,
        val gas: GasQuote? = null,
        val prepared: PreparedNfcPayment? = null
    )

    inner class DiamondBridge {
        @JavascriptInterface fun getState(): String = nativeStateJson().toString()
        @JavascriptInterface fun refreshWallet() {
            // A refresh from the page also retries any saved settlement and pending receive.
            recoverPendingSettlement()
            recoverPendingReceive()
            this@EthereumWalletActivity.refreshWallet()
        }
        @JavascriptInterface fun requestWalletSetup() = this@EthereumWalletActivity.requestWalletSetup()
        @JavascriptInterface fun revealRecoveryPhrase() = this@EthereumWalletActivity.revealRecoveryPhrase()
        @JavascriptInterface fun importRecoveryPhrase() = showImportDialog()
        @JavascriptInterface fun prepareNfcSend(usdCents: String) = this@EthereumWalletActivity.prepareNfcSend(usdCents)
        @JavascriptInterface fun quotePendingPayment() = this@EthereumWalletActivity.quotePendingPayment()
        @JavascriptInterface fun confirmPendingPayment(sessionId: String) =
            this@EthereumWalletActivity.confirmPendingPayment(sessionId)
        @JavascriptInterface fun setReceiveEnabled(enabled: Boolean) {
            // Written before the UI-thread hop, so refreshReaderMode reads the new value.
            readerRequested = enabled
            runOnUiThread {
                refreshReaderMode()
                pushState()
            }
        }
        @JavascriptInterface fun quoteExport(address: String, ethAmount: String) =
            this@EthereumWalletActivity.quoteExport(address, ethAmount)
        @JavascriptInterface fun confirmExport() = this@EthereumWalletActivity.confirmExport()
        @JavascriptInterface fun quoteTrustPayment() = this@EthereumWalletActivity.quoteTrustPayment()
        @JavascriptInterface fun confirmTrustPayment() = this@EthereumWalletActivity.confirmTrustPayment()
        @JavascriptInterface
        fun switchChain(chain: String) {
            // Only a switch to BITCOIN is acted on; any other value is ignored.
            if (!chain.equals("BITCOIN", ignoreCase = true)) return
            runOnUiThread { ChainNavigator.open(this@EthereumWalletActivity, WalletChain.BITCOIN) }
        }
    }

    companion object {
        private const val MAX_HISTORY = 100
        /**
         * Prices and fee quotes both stay valid for two minutes.
         */
        private const val PRICE_QUOTE_MAX_AGE_MS = 120_000L
        private const val FEE_QUOTE_TTL_MS = 120_000L
        /**
         * Dividing the cents by 100 gives the 1% tolerance.
         */
        private const val PAYMENT_VALUE_TOLERANCE_DIVISOR = 100L
        private const val MIN_PAYMENT_VALUE_TOLERANCE_CENTS = 2L

        /**
         * A random UUID in uppercase serves as the session id.
         */
        private fun newSessionId() = UUID.randomUUID().toString().uppercase(Locale.US)

        /**
         * A zero here, which is also what wei() returns for a missing key, means the quote or
         * amount was never saved.
         */
        private fun requiredWei(value: BigInteger): BigInteger {
            check(value > BigInteger.ZERO) { "The stored transaction quote is invalid." }
            return value
        }

        private fun errorJson(error: Throwable) = errorJson(error.message ?: "GTA VI Ethereum Wallet operation failed.")

        private fun errorJson(message: String) = JSONObject().put("message", message)

        /**
         * True only for a response whose last two bytes are the 90 00 status word.
         */
        private fun isSuccess(response: ByteArray): Boolean =
            response.size >= 2 &&
                response[response.size - 2] == 0x90.toByte() &&
                response[response.size - 1] == 0.toByte()
    }
}

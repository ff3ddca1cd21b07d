/*
 * Runs an Android wallet screen that hosts a bundled HTML page in a WebView, keeps it hidden
 * behind a strong-biometric unlock, and carries out Bitcoin balance refreshes, NFC payments
 * between two phones, on-chain exports and wallet setup for that page. The page calls native code
 * through the BishikiBridge JavaScript interface. Native code answers by invoking window functions
 * through callJs, most often with the full state object that pushState builds. Network and NFC
 * work runs on one single-thread executor, so those jobs run one after another, and AtomicBoolean
 * flags stop refreshes, settlements and receive checks from overlapping. NFC send and receive
 * progress is committed to one SharedPreferences file step by step, so the recover methods can
 * resume a signed, broadcast or received payment after the activity restarts.
 */
package com.dorvotor.bishikiwallet

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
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

import androidx.activity.OnBackPressedCallback
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

import com.dorvotor.gtavi.ps5wallet.BuildConfig
import com.dorvotor.gtavi.ps5wallet.ChainNavigator
import com.dorvotor.gtavi.ps5wallet.WalletChain
import com.dorvotor.gtavi.ps5wallet.WalletConnectActivity
import com.jalrirel.music.player.DiamondPlayerManager

import java.math.RoundingMode
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.abs

import org.json.JSONArray
import org.json.JSONObject

/**
 * Also acts as the NFC reader callback, so onTagDiscovered is delivered here whenever
 * refreshReaderMode has turned reader mode on.
 */
class BitcoinWalletActivity : FragmentActivity(), NfcAdapter.ReaderCallback {
    private lateinit var webView: WebView
    private lateinit var walletVault: WalletVault
    private lateinit var bitcoinClient: BitcoinClient
    private lateinit var playerManager: DiamondPlayerManager
    private var nfcAdapter: NfcAdapter? = null
    /**
     * All blocking network, signing and NFC exchanges are queued on this one thread. Tasks never
     * run in parallel, and a slow job delays the ones behind it. onDestroy stops it with
     * shutdownNow.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Set by compareAndSet in refreshWallet and reset in that task's finally block. Only one
     * snapshot fetch is in flight at a time, and extra requests are dropped rather than queued.
     */
    private val refreshRunning = AtomicBoolean(false)
    /**
     * Shared by confirmPendingPayment and recoverPendingNfcPayment. A signed settlement is
     * submitted and checked by at most one worker task at a time, whichever caller claims it
     * first.
     */
    private val pendingBroadcastRunning = AtomicBoolean(false)
    /**
     * Shared by handleIncomingReceipt and recoverPendingReceive, so a received payment is verified
     * and written to history by only one task at a time.
     */
    private val pendingReceiveVerificationRunning = AtomicBoolean(false)
    /**
     * Set true only by a successful unlock prompt. It is cleared in onStop, and onResume reads it
     * to decide between asking for a biometric and resuming normal work.
     */
    @Volatile private var appUnlocked = false
    /**
     * True while a biometric prompt is open. authenticate uses it to refuse a second prompt, and
     * onStop uses it to keep the app unlocked while a prompt is on screen.
     */
    @Volatile internal var authenticationRunning = false
    /**
     * Keeps the biometric-required dialog from being shown twice. Each dialog button and the
     * dismiss listener reset it.
     */
    @Volatile private var biometricDialogVisible = false
    /**
     * Becomes true once the trusted asset page has finished loading. Until then callJs and
     * pushState do nothing, so messages sent earlier are dropped, not queued.
     */
    @Volatile private var webReady = false
    /**
     * Set by the page through setReceiveEnabled. It decides whether refreshReaderMode enables
     * reader mode and whether onTagDiscovered handles a tag at all.
     */
    @Volatile private var readerRequested = false
    /**
     * The last balance/price snapshot. refreshWallet reuses it while its price is younger than
     * REFRESH_INTERVAL_MS. A wallet import clears it so the old wallet's balance is not shown.
     */
    @Volatile private var lastSnapshot: BitcoinSnapshot? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The preferences file is prepared through initializeBishikiStorage before the vault,
        // client or WebView are built.
        val preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        initializeBishikiStorage(preferences)

        walletVault = WalletVault(this)
        // The client is built with the API key from BuildConfig. Elsewhere its configured flag
        // gates refreshes and recovery.
        bitcoinClient = BitcoinClient(BuildConfig.ALCHEMY_API_KEY)
        // Every player state change is forwarded to the page as bishikiPlayerStateChanged. callJs
        // drops these until the page is ready.
        playerManager = DiamondPlayerManager(this) { callJs("bishikiPlayerStateChanged", it) }
        playerManager.connect()
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)

        // The WebView starts invisible and only becomes visible after a successful unlock, so
        // wallet content is never shown before authentication.
        webView = WebView(this).apply {
            visibility = View.INVISIBLE
        }
        setContentView(webView)
        // configureWebView registers the bridge before the load below, so window.BishikiNative
        // exists on the first page load.
        configureWebView()
        configureBackNavigation()
        // The load finishes asynchronously in onPageFinished, which is where webReady is set.
        webView.loadUrl("file:///android_asset/bitcoin.html")
    }

    /**
     * Every resume while locked hides the page and asks for the biometric. The unlock callback
     * then calls resumeUnlockedApplication itself, so this method returns early instead of
     * resuming twice.
     */
    override fun onResume() {
        super.onResume()
        if (!appUnlocked) {
            webView.visibility = View.INVISIBLE
            requestApplicationUnlock()
            return
        }
        resumeUnlockedApplication()
    }

    /**
     * Makes this app's HCE service the preferred one while in the foreground and re-arms reader
     * mode. If the page is already loaded, it also pushes state and resumes any pending settlement
     * or receive. When the page is not loaded yet, onPageFinished does that work later.
     */
    private fun resumeUnlockedApplication() {
        setPreferredHceService(true)
        refreshReaderMode()
        if (webReady) {
            pushState()
            recoverPendingNfcPayment()
            recoverPendingReceive()
            // force = false lets a recent cached snapshot be reused instead of hitting the network
            // on every resume.
            refreshWallet(force = false)
        }
    }

    /**
     * Reader mode and the preferred HCE service are released before super.onPause.
     * resumeUnlockedApplication sets both up again on the next resume.
     */
    override fun onPause() {
        nfcAdapter?.disableReaderMode(this)
        setPreferredHceService(false)
        super.onPause()
    }

    override fun onDestroy() {
        // shutdownNow interrupts the running worker job and drops queued ones, so a settlement in
        // progress can stop midway. Its committed preferences let recovery continue on the next
        // launch.
        worker.shutdownNow()
        playerManager.release()
        // The interface is removed before destroy so no further page calls reach this activity.
        webView.removeJavascriptInterface("BishikiNative")
        webView.destroy()
        super.onDestroy()
    }

    override fun onStop() {
        // Leaving the app relocks it and hides the page. A rotation, or a stop while a biometric
        // prompt is running, keeps the unlocked state.
        if (!isChangingConfigurations && !authenticationRunning) {
            appUnlocked = false
            webView.visibility = View.INVISIBLE
        }
        super.onStop()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun configureWebView() {
        WebView.setWebContentsDebuggingEnabled(false)
        webView.webChromeClient = WebChromeClient()
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                if (!request.isForMainFrame) return false
                return !isTrustedAssetUrl(request.url)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // A null url becomes an empty Uri with no scheme, which fails the asset check and
                // leaves webReady false.
                if (!isTrustedAssetUrl(Uri.parse(url.orEmpty()))) return
                webReady = true
                // While locked the page stays quiet. resumeUnlockedApplication pushes state and
                // starts recovery after the unlock succeeds.
                if (!appUnlocked) return
                pushState()
                // With a wallet, pending work is resumed and the balance is forced fresh. Without
                // one, the page is told to show wallet setup.
                if (walletVault.hasWallet()) {
                    recoverPendingNfcPayment()
                    recoverPendingReceive()
                    refreshWallet(force = true)
                } else {
                    callJs("bishikiWalletSetupRequired", JSONObject())
                }
            }
        }
        // JavaScript runs for the bundled page. File access is on so assets load, but file URLs
        // may not read other files or other origins. Nothing is cached, and mixed content is
        // refused.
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
        webView.addJavascriptInterface(BishikiBridge(), "BishikiNative")
    }

    private fun requestApplicationUnlock() {
        // Skipped while a prompt or the blocking dialog is already up, or while the activity is
        // finishing, so resumes never stack prompts.
        if (authenticationRunning || biometricDialogVisible || isFinishing) return
        // Without an enrolled strong biometric the wallet cannot be opened at all. The dialog
        // offers only enrollment or closing the app.
        if (BiometricManager.from(this).canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
            ) != BiometricManager.BIOMETRIC_SUCCESS) {
            showBiometricRequiredDialog()
            return
        }

        authenticationRunning = true
        val prompt = BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                // Runs on the main executor. It unlocks, reveals the page, and then performs the
                // same resume work that onResume skipped.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    authenticationRunning = false
                    appUnlocked = true
                    webView.visibility = View.VISIBLE
                    resumeUnlockedApplication()
                }

                // Any error, including cancel or the Close button, leads to the blocking dialog. A
                // single unmatched finger does not reach here because onAuthenticationFailed is
                // not overridden, so the prompt stays open.
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    authenticationRunning = false
                    if (!isFinishing) showBiometricRequiredDialog()
                }
            }
        )
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Unlock GTA VI Bitcoin Wallet")
                .setDescription("Strong biometric confirmation is required to open the wallet.")
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText("Close")
                .setConfirmationRequired(true)
                .build()
        )
    }

    /**
     * Shows a non-cancelable dialog whose two buttons either close the task or open enrollment
     * settings. Returning from settings triggers onResume, which prompts again.
     */
    private fun showBiometricRequiredDialog() {
        if (biometricDialogVisible || isFinishing) return
        biometricDialogVisible = true
        AlertDialog.Builder(this)
            .setTitle("Strong biometric required")
            .setMessage("Enroll a strong fingerprint or face biometric before using GTA VI Bitcoin Wallet.")
            .setCancelable(false)
            .setNegativeButton("Close App") { _, _ ->
                biometricDialogVisible = false
                finishAndRemoveTask()
            }
            .setPositiveButton("Biometric Settings") { _, _ ->
                biometricDialogVisible = false
                // From API 30 the enroll screen is asked for strong biometrics specifically. Older
                // versions open the general security settings.
                val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Intent(Settings.ACTION_BIOMETRIC_ENROLL).putExtra(
                        Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                        BiometricManager.Authenticators.BIOMETRIC_STRONG
                    )
                } else {
                    Intent(Settings.ACTION_SECURITY_SETTINGS)
                }
                // If no activity can handle the intent, the app closes instead of staying locked
                // with no dialog.
                if (runCatching { startActivity(intent) }.isFailure) finishAndRemoveTask()
            }
            .setOnDismissListener { biometricDialogVisible = false }
            .show()
    }

    private fun isTrustedAssetUrl(uri: Uri): Boolean =
        uri.scheme == "file" && uri.path.orEmpty().startsWith("/android_asset/")

    private fun configureBackNavigation() {
        // Back presses go to the page first, so in-page navigation can consume them.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Before the page is ready there is nothing to ask, so back falls through to the
                // default behaviour.
                if (!webReady) {
                    // The callback disables itself before re-dispatching. Otherwise onBackPressed
                    // would call this same callback again, and it is enabled again straight after.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                    return
                }
                webView.evaluateJavascript(
                    "window.bishikiHandleBack ? window.bishikiHandleBack() : false"
                ) { result ->
                    if (result != "true") {
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        })
    }

    /**
     * Reader mode is always disabled first, so turning Receive off or NFC being off leaves it
     * disabled. It is enabled again only when both readerRequested and the adapter's enabled state
     * allow it.
     */
    private fun refreshReaderMode() {
        val adapter = nfcAdapter ?: return
        runCatching { adapter.disableReaderMode(this) }
        if (!readerRequested || !adapter.isEnabled) return
        // Polls NFC-A only and skips the NDEF check, so the other phone's HCE service is handed
        // over as an IsoDep tag without an NDEF probe.
        adapter.enableReaderMode(
            this, this, NfcAdapter.FLAG_READER_NFC_A or NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null
        )
    }

    /**
     * Runs on the NFC callback thread. Tags are ignored unless Receive is on and a wallet exists.
     */
    override fun onTagDiscovered(tag: Tag) {
        if (!readerRequested || !walletVault.hasWallet()) return
        // A tag without IsoDep cannot be the other wallet's card emulation, so it is rejected at
        // once.
        val isoDep = IsoDep.get(tag) ?: run {
            pushStatus("The other device is not presenting GTA VI Bitcoin Wallet.")
            return
        }
        // The exchange is queued on the worker, so it waits behind any running refresh or
        // settlement before the tag is read.
        worker.execute {
            try {
                // An 8-second transceive timeout gives the other phone time to answer each
                // command.
                isoDep.timeout = 8_000
                isoDep.connect()
                // The SELECT must come back with success and the exact greeting, or the device is
                // rejected before any payload is read.
                val selected = isoDep.transceive(selectAid(AID_HEX))
                if (!isBishikiWallet(selected)) {
                    pushStatus("Rejected: this NFC device is not GTA VI Bitcoin Wallet.")
                    return@execute
                }
                val payload = readHcePayload(isoDep)
                // The payload is tried as a receipt first and as a payment request second. The
                // same tap therefore either finishes a pending receive or starts a new one.
                val receipt = parsePaymentReceipt(payload)
                if (receipt != null) {
                    handleIncomingReceipt(receipt)
                } else {
                    val request = parsePaymentRequest(payload)
                    if (request == null) {
                        pushStatus("No GTA VI Bitcoin Wallet payment request was found.")
                    } else {
                        handleIncomingRequest(isoDep, payload, request)
                    }
                }
            } catch (_: Exception) {
                pushStatus("Keep both devices together and tap Receive again.")
            } finally {
                runCatching { isoDep.close() }
            }
        }
    }

    /**
     * Receiver side of an NFC payment. The request must pass every check before an acknowledgement
     * carrying this wallet's address goes back over the same IsoDep link. The request is persisted
     * only after the sender has accepted that acknowledgement, so a failed ack leaves nothing
     * stored.
     */
    private fun handleIncomingRequest(
        iso: IsoDep,
        payload: String,
        request: BishikiPaymentRequest
    ) {
        val preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // pendingIncomingPayment is non-null only when a request and a matching receipt are both
        // stored. A request that never got its receipt does not block a new one, and the commit
        // below overwrites it.
        if (pendingIncomingPayment(preferences) != null) {
            pushStatus("The previous received transaction is still settling on Bitcoin.")
            return
        }
        val receiverAddress = walletVault.address()
        if (request.senderAddress == receiverAddress) {
            pushStatus("A wallet cannot send BTC to itself over NFC.")
            return
        }

        // abs() rejects requests dated too far in the future as well as expired ones, using
        // PAYMENT_REQUEST_TTL_MS in both directions.
        if (abs(System.currentTimeMillis() - request.timestamp) > PAYMENT_REQUEST_TTL_MS) {
            pushStatus("This NFC payment request expired. Ask the sender to create a new one.")
            return
        }
        try {
            // This fetches the live price on the worker thread. A stale price or a drifted value
            // throws, and its message is shown as the status.
            validatePaymentValue(request, bitcoinClient.fetchBtcUsdPrice())
        } catch (error: Exception) {
            pushStatus(error.message ?: "Unable to validate the live BTC value for this payment.")
            return
        }

        val ack = BishikiPaymentAck(
            request.sessionId,
            request.amountSats,
            receiverAddress,
            System.currentTimeMillis()
        )
        // sendReceiveAck reports false if the encoded ack is over 240 bytes or the sender does not
        // answer 90 00.
        if (!sendReceiveAck(iso, ack)) {
            pushStatus("The sender did not acknowledge this receive request. Tap again.")
            return
        }

        // The earlier receipt is removed so a receipt from a previous session can never pair with
        // this new request. commit writes synchronously before the page is told.
        preferences.edit()
            .putString(KEY_PENDING_RECEIVE_SESSION, request.sessionId)
            .putLong(KEY_PENDING_RECEIVE_AMOUNT_SATS, request.amountSats)
            .putString(KEY_PENDING_RECEIVE_PAYLOAD, payload)
            .putLong(KEY_PENDING_RECEIVE_TS, System.currentTimeMillis())
            .remove(KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD)
            .commit()
        callJs(
            "bishikiIncomingRequest",
            JSONObject()
                .put("sessionId", request.sessionId)
                .put("amountUsdCents", request.amountUsdCents)
                .put("amountBtc", BitcoinClient.satsToBtcString(request.amountSats, 8))
                .put("senderAddress", request.senderAddress)
        )
        pushStatus("Recipient address delivered. The sender must review and approve on-chain fees.")
    }

    /**
     * Runs on the worker when the sender presents its receipt on a later tap. The receipt must
     * match the request stored by handleIncomingRequest and this wallet's address. It is then
     * committed, and verification is tried at once unless a recovery task already holds the flag.
     */
    private fun handleIncomingReceipt(receipt: BishikiPaymentReceipt) {
        val preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val receiverAddress = walletVault.address()
        val request = parsePaymentRequest(
            preferences.getString(KEY_PENDING_RECEIVE_PAYLOAD, "").orEmpty()
        )
        if (request == null || !matchesIncomingReceipt(request, receipt, receiverAddress)) {
            pushStatus("Rejected: this receipt does not match the pending NFC payment.")
            return
        }
        // The receipt is saved before any network call, so a crash still leaves a request/receipt
        // pair that recoverPendingReceive can finish.
        if (!preferences.edit()
                .putString(KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD, encodePaymentReceipt(receipt))
                .commit()
        ) {
            // This propagates to onTagDiscovered's catch, which shows the generic tap-again
            // status.
            throw IllegalStateException("The incoming Bitcoin receipt could not be saved safely.")
        }
        notifyIncomingPending(receipt)
        pushState()
        // If a recovery task is already verifying, this tap stops here. That task or a later
        // recovery reads the receipt just saved.
        if (!pendingReceiveVerificationRunning.compareAndSet(false, true)) return
        try {
            verifyAndFinalizeIncomingPayment(
                preferences,
                PendingIncomingPayment(request, receipt)
            )
        } catch (_: Exception) {
            notifyIncomingPending(receipt)
            pushState()
        } finally {
            pendingReceiveVerificationRunning.set(false)
        }
    }

    /**
     * Asks the chain whether the receipt's transaction pays this wallet the receipt amount.
     * PENDING changes nothing. FAILED removes only the receipt, which makes pendingIncomingPayment
     * return null so a new request is accepted and recovery stops. CONFIRMED writes history and
     * clears the pending state, then falls through to the code below.
     */
    private fun verifyAndFinalizeIncomingPayment(
        preferences: SharedPreferences,
        pending: PendingIncomingPayment
    ) {
        val request = pending.request
        val receipt = pending.receipt
        when (
            bitcoinClient.transferStatus(
                receipt.transactionId,
                walletVault.address(),
                receipt.amountSats
            )
        ) {
            TransferStatus.PENDING -> {
                notifyIncomingPending(receipt)
                pushState()
                return
            }
            TransferStatus.FAILED -> {
                preferences.edit()
                    .remove(KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD)
                    .commit()
                pushState()
                pushStatus("Rejected: Bitcoin did not confirm the matching recipient transaction.")
                return
            }
            TransferStatus.CONFIRMED -> Unit
        }

        val now = System.currentTimeMillis()
        val history = historyWithEntry(
            "received",
            receipt.amountSats,
            receipt.transactionId,
            request.senderAddress,
            request.amountUsdCents,
            now
        )
        // The pending keys are cleared, the completed-session markers are set and history is
        // replaced all in one editor. One commit therefore applies the finished receive as a
        // whole.
        if (!clearPendingReceiveState(preferences.edit())
                .putString(KEY_COMPLETED_RECEIVE_SESSION, receipt.sessionId)
                .putString(KEY_COMPLETED_RECEIVE_PAYMENT_TX, receipt.transactionId)
                .putString(KEY_TX_HISTORY, history)
                .commit()
        ) {
            // Reaching here means the chain confirmed the payment but nothing was stored, so the
            // pending pair stays and the next recovery will try again.
            throw IllegalStateException(
                "Bitcoin confirmed the received transaction, but its local history could not be saved."
            )
        }
        callJs(
            "bishikiIncomingConfirmed",
            JSONObject()
                .put("sessionId", receipt.sessionId)
                .put("amountUsdCents", request.amountUsdCents)
                .put("amountBtc", BitcoinClient.satsToBtcString(receipt.amountSats, 8))
                .put("paymentTxHash", receipt.transactionId)
        )
        pushState()
        refreshWallet(force = true)
    }

    private fun notifyIncomingPending(receipt: BishikiPaymentReceipt) {
        callJs(
            "bishikiIncomingPending",
            JSONObject()
                .put("sessionId", receipt.sessionId)
                .put("paymentTxHash", receipt.transactionId)
        )
    }

    /**
     * The cheap checks run on the calling thread. The worker re-reads the pending pair because a
     * tap may have finished or replaced it before the task runs.
     */
    private fun recoverPendingReceive() {
        if (!walletVault.hasWallet() || !bitcoinClient.configured) return
        val preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (pendingIncomingPayment(preferences) == null) return
        if (!pendingReceiveVerificationRunning.compareAndSet(false, true)) return
        worker.execute {
            try {
                val pending = pendingIncomingPayment(preferences) ?: return@execute
                verifyAndFinalizeIncomingPayment(preferences, pending)
            } catch (_: Exception) {
                pushState()
            } finally {
                pendingReceiveVerificationRunning.set(false)
            }
        }
    }

    /**
     * Rebuilds the pending receive only when the stored request and receipt both parse, the
     * separately stored session and amount equal the request's, and matchesIncomingReceipt accepts
     * the pair for the current address. For example, a saved session A with a request payload for
     * session B gives null. Missing keys read as "" and 0 and also give null.
     */
    private fun pendingIncomingPayment(preferences: SharedPreferences): PendingIncomingPayment? {
        val request = parsePaymentRequest(
            preferences.getString(KEY_PENDING_RECEIVE_PAYLOAD, "").orEmpty()
        ) ?: return null
        val receipt = parsePaymentReceipt(
            preferences.getString(KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD, "").orEmpty()
        ) ?: return null
        val session = preferences.getString(KEY_PENDING_RECEIVE_SESSION, "").orEmpty()
        val amount = preferences.getLong(KEY_PENDING_RECEIVE_AMOUNT_SATS, 0L)
        if (session != request.sessionId || amount != request.amountSats) return null
        if (!matchesIncomingReceipt(request, receipt, walletVault.address())) return null
        return PendingIncomingPayment(request, receipt)
    }

    /**
     * Without a wallet or a configured client it only republishes state. Otherwise it reuses or
     * fetches a snapshot, and every fetch ends with a state push, even after an error.
     */
    private fun refreshWallet(force: Boolean) {
        if (!walletVault.hasWallet() || !bitcoinClient.configured) {
            pushState()
            return
        }
        val cached = lastSnapshot
        // Freshness is judged by the price timestamp, not by when the snapshot was fetched. A
        // price updated 10 s ago with a 15 s interval reuses the cache, while one from 20 s ago
        // fetches again.
        if (!force && cached != null &&
            System.currentTimeMillis() - cached.price.updatedAtEpochMs < REFRESH_INTERVAL_MS
        ) {
            pushSnapshot(cached)
            return
        }
        // A refresh already running makes this call a no-op. Its result will reach the page
        // anyway.
        if (!refreshRunning.compareAndSet(false, true)) return
        worker.execute {
            try {
                val snapshot = bitcoinClient.snapshot(walletVault.address())
                lastSnapshot = snapshot
                pushSnapshot(snapshot)
            } catch (error: Exception) {
                callJs("bishikiWalletRefreshFailed", errorJson(error))
            } finally {
                refreshRunning.set(false)
                pushState()
            }
        }
    }

    /**
     * Merges the chain history into stored history before posting, so the pushState that follows
     * carries the merged list.
     */
    private fun pushSnapshot(snapshot: BitcoinSnapshot) {
        mergeChainHistory(snapshot.history)
        callJs(
            "bishikiWalletUpdated",
            JSONObject()
                .put("address", snapshot.address)
                .put("balanceSats", snapshot.balanceSats.toString())
                .put("balanceBtc", BitcoinClient.satsToBtcString(snapshot.balanceSats, 8))
                .put("usdMicrosPerBtc", snapshot.price.usdMicrosPerBtc)
                .put("priceUpdatedAt", snapshot.price.updatedAtEpochMs)
                .put(
                    "balanceUsdCents",
                    BitcoinClient.satsToUsdCents(snapshot.balanceSats, snapshot.price.usdMicrosPerBtc)
                )
        )
        pushState()
    }

    /**
     * Sender step one. Checks that no settlement or receive is open, converts the USD cents to
     * sats at a fresh price, quotes the miner fee, and checks that the balance covers everything.
     * It then replaces all transfer state with the new request and its quote. The receiving phone
     * is expected to read KEY_OUTGOING and acknowledge.
     */
    private fun prepareNfcSend(rawUsdCents: String) {
        worker.execute {
            try {
                check(walletVault.hasWallet()) { "Set up the Bitcoin wallet first." }
                val preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                check(pendingSignedPayment(preferences) == null) {
                    "Finish the pending Bitcoin settlement before starting another transfer."
                }
                check(pendingIncomingPayment(preferences) == null) {
                    "Wait for the received Bitcoin transaction to settle before sending."
                }
                // A blank or non-numeric entry such as "12.50" fails toLongOrNull and reports an
                // invalid amount. "0" or a negative value fails the next check.
                val usdCents = rawUsdCents.toLongOrNull()
                    ?: throw IllegalStateException("Enter a valid USD amount.")
                require(usdCents > 0L) { "The payment amount must be greater than zero." }
                val snapshot = bitcoinClient.snapshot(walletVault.address())
                requireFreshPrice(snapshot.price)
                val amountSats = BitcoinClient.usdCentsToSats(
                    usdCents,
                    snapshot.price.usdMicrosPerBtc
                )
                // The service fee is rounded up so converting it to sats never charges less than
                // SERVICE_FEE_USD_CENTS.
                val serviceFeeSats = BitcoinClient.usdCentsToSats(
                    SERVICE_FEE_USD_CENTS,
                    snapshot.price.usdMicrosPerBtc,
                    RoundingMode.UP
                )
                val networkFee = bitcoinClient.paymentFeeQuote(
                    walletVault.address(),
                    amountSats,
                    serviceFeeSats
                )
                // addExact throws ArithmeticException on overflow instead of wrapping, which lands
                // in the catch as a send failure. For example, 100000 sats amount + 5000 fee +
                // 2000 maximum miner fee requires a balance of at least 107000.
                val requiredBalance = Math.addExact(
                    Math.addExact(amountSats, serviceFeeSats),
                    networkFee.maximumFeeSats
                )
                require(snapshot.balanceSats >= requiredBalance) {
                    "Insufficient BTC for the payment, service fee, and maximum miner fee."
                }
                val request = BishikiPaymentRequest(
                    newSessionId(),
                    amountSats,
                    usdCents,
                    walletVault.address(),
                    snapshot.price.usdMicrosPerBtc,
                    System.currentTimeMillis()
                )
                // clearTransferState runs first in the same editor, so any earlier request, ack or
                // quote is wiped and the new keys replace it in one commit.
                preferences.edit()
                    .clearTransferState()
                    .putString(KEY_OUTGOING, encodePaymentRequest(request))
                    .putString(KEY_PENDING_SEND_SESSION, request.sessionId)
                    .putLong(KEY_PENDING_SEND_AMOUNT_SATS, request.amountSats)
                    .putLong(KEY_PENDING_SEND_AMOUNT_USD_CENTS, request.amountUsdCents)
                    .putLong(KEY_PENDING_SEND_PRICE_MICROS, request.usdMicrosPerBtc)
                    .putLong(KEY_PENDING_SERVICE_FEE_SATS, serviceFeeSats)
                    .putLong(KEY_PENDING_FEE_RATE, networkFee.satPerVByte)
                    .putLong(KEY_PENDING_EST_NETWORK_FEE_SATS, networkFee.estimatedFeeSats)
                    .putLong(KEY_PENDING_MAX_NETWORK_FEE_SATS, networkFee.maximumFeeSats)
                    .putInt(KEY_PENDING_INPUT_COUNT, networkFee.inputCount)
                    .putLong(KEY_PENDING_FEE_QUOTE_TS, System.currentTimeMillis())
                    .commit()
                // The snapshot already fetched becomes the cache, so the next non-forced refresh
                // can skip the network.
                lastSnapshot = snapshot
                callJs(
                    "bishikiSendPrepared",
                    paymentQuoteJson(request, serviceFeeSats, networkFee, snapshot.price)
                )
                pushState()
            } catch (error: Exception) {
                callJs("bishikiSendFailed", errorJson(error))
            }
        }
    }

    /**
     * Sender step two, after the receiver's ack has been stored. It re-fetches the price, checks
     * that the agreed sats still match the USD request, re-quotes fees and balance, and renews the
     * quote timestamp. The page is shown the receiver address to approve.
     */
    private fun quotePendingPayment() {
        worker.execute {
            try {
                val preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                check(pendingSignedPayment(preferences) == null) {
                    "Finish the pending Bitcoin settlement before reviewing another transfer."
                }
                val request = parsePaymentRequest(
                    preferences.getString(KEY_OUTGOING, "").orEmpty()
                ) ?: throw IllegalStateException("No pending GTA VI Bitcoin Wallet payment.")
                val acknowledgement = pendingAck(preferences)
                    ?: throw IllegalStateException("Waiting for the receiving GTA VI Bitcoin Wallet.")
                // The ack has to name the same session and the same sat amount, or it belongs to
                // another payment.
                require(
                    acknowledgement.sessionId == request.sessionId &&
                        acknowledgement.amountSats == request.amountSats
                ) { "The NFC acknowledgement does not match this payment." }

                val price = bitcoinClient.fetchBtcUsdPrice()
                validatePaymentValue(request, price)
                val serviceFeeSats = BitcoinClient.usdCentsToSats(
                    SERVICE_FEE_USD_CENTS,
                    price.usdMicrosPerBtc,
                    RoundingMode.UP
                )
                val fee = bitcoinClient.paymentFeeQuote(
                    walletVault.address(),
                    request.amountSats,
                    serviceFeeSats
                )
                val requiredBalance = Math.addExact(
                    Math.addExact(request.amountSats, serviceFeeSats),
                    fee.maximumFeeSats
                )
                val balance = bitcoinClient.balanceSats(walletVault.address())
                require(balance >= requiredBalance) {
                    "Insufficient BTC for the payment, service fee, and maximum miner fee."
                }
                // Only the quote keys change here. The request and ack stay, and the new timestamp
                // restarts the FEE_QUOTE_TTL_MS window that confirmPendingPayment enforces.
                preferences.edit()
                    .putLong(KEY_PENDING_SERVICE_FEE_SATS, serviceFeeSats)
                    .putLong(KEY_PENDING_FEE_RATE, fee.satPerVByte)
                    .putLong(KEY_PENDING_EST_NETWORK_FEE_SATS, fee.estimatedFeeSats)
                    .putLong(KEY_PENDING_MAX_NETWORK_FEE_SATS, fee.maximumFeeSats)
                    .putInt(KEY_PENDING_INPUT_COUNT, fee.inputCount)
                    .putLong(KEY_PENDING_FEE_QUOTE_TS, System.currentTimeMillis())
                    .commit()
                callJs(
                    "bishikiPaymentReady",
                    paymentQuoteJson(request, serviceFeeSats, fee, price).put(
                        "receiverAddress",
                        acknowledgement.receiverAddress
                    )
                )
            } catch (error: Exception) {
                callJs("bishikiSendFailed", errorJson(error))
            }
        }
    }

    /**
     * Sender step three. After a biometric, a worker task claims the settlement flag, checks the
     * request, ack, session and stored quote again, and signs the transaction. The signed
     * transaction is persisted before being handed to processPendingNfcPayment for broadcast.
     */
    private fun confirmPendingPayment(sessionId: String) {
        authenticate(
            title = "Approve GTA VI Bitcoin Wallet payment",
            description = "Confirm your identity to sign the Bitcoin mainnet payment and disclosed service fee.",
            onError = { message -> callJs("bishikiSendFailed", errorJson(message)) },
            onSuccess = {
                worker.execute {
                    // A settlement already running, whether from recovery or a double approval, is
                    // reported instead of signing a second time.
                    if (!pendingBroadcastRunning.compareAndSet(false, true)) {
                        callJs(
                            "bishikiSendFailed",
                            errorJson("Bitcoin settlement is already in progress.")
                        )
                        return@execute
                    }
                    try {
                        val preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        check(pendingSignedPayment(preferences) == null) {
                            "A signed Bitcoin settlement is already pending."
                        }
                        val request = parsePaymentRequest(
                            preferences.getString(KEY_OUTGOING, "").orEmpty()
                        ) ?: throw IllegalStateException("No pending GTA VI Bitcoin Wallet payment.")
                        // The page passes the session it showed. If a new request replaced it in
                        // the meantime, the approval is refused.
                        require(request.sessionId == sessionId) {
                            "The payment session changed. Review it again."
                        }
                        val acknowledgement = pendingAck(preferences)
                            ?: throw IllegalStateException("The receiving wallet has not acknowledged this payment.")
                        require(
                            acknowledgement.sessionId == request.sessionId &&
                                acknowledgement.amountSats == request.amountSats
                        ) { "The NFC acknowledgement does not match this payment." }
                        val quoteTimestamp = preferences.getLong(KEY_PENDING_FEE_QUOTE_TS, 0L)
                        // A missing timestamp reads as 0, which always exceeds the window. With
                        // FEE_QUOTE_TTL_MS at 120000, a quote 121 s old is refused and must be
                        // reviewed again.
                        require(System.currentTimeMillis() - quoteTimestamp <= FEE_QUOTE_TTL_MS) {
                            "The network fee quote expired. Review the payment again."
                        }
                        // requiredLong and requiredInt reject the 0 defaults, so a missing or
                        // cleared quote throws instead of signing with zero fees.
                        val serviceFeeSats = requiredLong(preferences.getLong(KEY_PENDING_SERVICE_FEE_SATS, 0L))
                        val fee = NetworkFeeQuote(
                            requiredLong(preferences.getLong(KEY_PENDING_FEE_RATE, 0L)),
                            requiredLong(preferences.getLong(KEY_PENDING_EST_NETWORK_FEE_SATS, 0L)),
                            requiredLong(preferences.getLong(KEY_PENDING_MAX_NETWORK_FEE_SATS, 0L)),
                            requiredInt(preferences.getInt(KEY_PENDING_INPUT_COUNT, 0))
                        )
                        val key = walletVault.key()
                        // The vault key must belong to the address that created the request. After
                        // a wallet import, an older request cannot be signed with the new key.
                        require(walletVault.address() == request.senderAddress) {
                            "The active wallet does not match this payment request."
                        }
                        val prepared = bitcoinClient.prepareNfcPayment(
                            key,
                            acknowledgement.receiverAddress,
                            request.amountSats,
                            serviceFeeSats,
                            fee
                        )
                        storePreparedNfcPayment(
                            preferences,
                            request,
                            acknowledgement.receiverAddress,
                            serviceFeeSats,
                            prepared
                        )
                        processPendingNfcPayment(preferences)
                    } catch (error: Exception) {
                        reportSettlementFailure(error)
                    } finally {
                        pendingBroadcastRunning.set(false)
                    }
                }
            }
        )
    }

    /**
     * Commits the signed raw transaction and its details, with both progress flags false, before
     * anything is broadcast. Recovery can then re-submit the very same transaction after a crash
     * instead of signing a new one. If the commit fails, the method throws and nothing is
     * broadcast.
     */
    private fun storePreparedNfcPayment(
        preferences: SharedPreferences,
        request: BishikiPaymentRequest,
        receiverAddress: String,
        serviceFeeSats: Long,
        prepared: PreparedNfcPayment
    ) {
        if (!preferences.edit()
                .putString(KEY_SIGNED_PAYMENT_SESSION, request.sessionId)
                .putLong(KEY_SIGNED_PAYMENT_AMOUNT_SATS, request.amountSats)
                .putLong(KEY_SIGNED_PAYMENT_AMOUNT_USD_CENTS, request.amountUsdCents)
                .putLong(KEY_SIGNED_SERVICE_AMOUNT_SATS, serviceFeeSats)
                .putString(KEY_SIGNED_PAYMENT_RECEIVER, receiverAddress)
                .putString(KEY_SIGNED_PAYMENT_RAW, prepared.rawTransaction)
                .putString(KEY_SIGNED_PAYMENT_HASH, prepared.transactionId)
                .putBoolean(KEY_SIGNED_PAYMENT_ACCEPTED, false)
                .putBoolean(KEY_SIGNED_RECEIPT_READY, false)
                .putLong(KEY_SIGNED_PAYMENT_TS, System.currentTimeMillis())
                .commit()
        ) {
            throw IllegalStateException(
                "Unable to save the signed Bitcoin settlement safely."
            )
        }
        pushState()
    }

    /**
     * Resumable settlement state machine. It submits the raw transaction once, marked by the
     * accepted flag, then stages the receipt once. Next it checks both outputs of the single
     * transaction, the receiver's payment and the service fee at SERVICE_FEE_ADDRESS, and
     * finalizes only when both are confirmed. A FAILED status throws and keeps the signed state
     * locked for review.
     */
    private fun processPendingNfcPayment(preferences: SharedPreferences) {
        val pending = pendingSignedPayment(preferences) ?: return
        callJs(
            "bishikiSettlementResuming",
            JSONObject()
                .put("sessionId", pending.sessionId)
                .put("paymentTxHash", pending.transactionId)
                .put("paymentAccepted", preferences.getBoolean(KEY_SIGNED_PAYMENT_ACCEPTED, false))
        )

        if (!preferences.getBoolean(KEY_SIGNED_PAYMENT_ACCEPTED, false)) {
            // If submission throws, the accepted flag stays false and the next recovery submits
            // the same raw transaction again.
            bitcoinClient.submitRawTransaction(
                pending.rawTransaction,
                pending.transactionId
            )
            // The flag is written only after the submit returned. A crash between the two leads to
            // one re-submission of the identical transaction.
            if (!preferences.edit().putBoolean(KEY_SIGNED_PAYMENT_ACCEPTED, true).commit()) {
                throw IllegalStateException(
                    "The Bitcoin transaction was accepted, but local settlement state could not be saved."
                )
            }
        }
        stageBroadcastReceipt(preferences, pending)

        // Both checks use the same transaction id, because the payment and the service fee are
        // outputs of one transaction. That is also why serviceTxHash equals paymentTxHash in the
        // events.
        val paymentStatus = bitcoinClient.transferStatus(
            pending.transactionId,
            pending.receiverAddress,
            pending.amountSats
        )
        val feeStatus = bitcoinClient.transferStatus(
            pending.transactionId,
            SERVICE_FEE_ADDRESS,
            pending.serviceFeeSats
        )
        check(paymentStatus != TransferStatus.FAILED) {
            "Bitcoin marked the recipient transaction as failed. The saved settlement remains locked for review."
        }
        check(feeStatus != TransferStatus.FAILED) {
            "Bitcoin marked the service-fee transaction as failed. The saved settlement remains locked for review."
        }
        if (
            paymentStatus == TransferStatus.CONFIRMED &&
            feeStatus == TransferStatus.CONFIRMED
        ) {
            finalizeConfirmedNfcPayment(preferences, pending)
        } else {
            // While either output is unconfirmed, the page is told which is still pending. The
            // signed state stays in place for the next recovery.
            callJs(
                "bishikiSettlementConfirming",
                JSONObject()
                    .put("sessionId", pending.sessionId)
                    .put("paymentTxHash", pending.transactionId)
                    .put("serviceTxHash", pending.transactionId)
                    .put("paymentConfirmed", paymentStatus == TransferStatus.CONFIRMED)
                    .put("serviceConfirmed", feeStatus == TransferStatus.CONFIRMED)
            )
            pushState()
        }
    }

    /**
     * Runs once per settlement, guarded by the receipt-ready flag. It removes the pending send
     * request and records the receipt fields for this session in one commit, then announces the
     * broadcast to the page.
     */
    private fun stageBroadcastReceipt(
        preferences: SharedPreferences,
        pending: PendingSignedPayment
    ) {
        if (preferences.getBoolean(KEY_SIGNED_RECEIPT_READY, false)) return
        val timestamp = System.currentTimeMillis()
        if (!preferences.edit()
                .clearPendingSendRequest()
                .putString(KEY_RECEIPT_SESSION, pending.sessionId)
                .putLong(KEY_RECEIPT_AMOUNT_SATS, pending.amountSats)
                .putString(KEY_RECEIPT_RECEIVER, pending.receiverAddress)
                .putString(KEY_RECEIPT_PAYMENT_TX, pending.transactionId)
                .putLong(KEY_RECEIPT_TS, timestamp)
                .putBoolean(KEY_SIGNED_RECEIPT_READY, true)
                .commit()
        ) {
            throw IllegalStateException(
                "Bitcoin accepted the settlement, but its NFC receipt could not be saved."
            )
        }
        callJs(
            "bishikiPaymentBroadcast",
            JSONObject()
                .put("sessionId", pending.sessionId)
                .put("paymentTxHash", pending.transactionId)
                .put("serviceTxHash", pending.transactionId)
        )
    }

    /**
     * Clears all transfer state, which makes pendingSignedPayment null from here on. The receipt
     * keys and the new history list are put in the same editor, and those puts are what remain
     * stored for those keys. The original receipt time is kept, with now as the fallback.
     */
    private fun finalizeConfirmedNfcPayment(
        preferences: SharedPreferences,
        pending: PendingSignedPayment
    ) {
        val now = System.currentTimeMillis()
        val receiptTimestamp = preferences.getLong(KEY_RECEIPT_TS, now)
        val history = historyWithEntry(
            "sent",
            pending.amountSats,
            pending.transactionId,
            pending.receiverAddress,
            pending.amountUsdCents,
            now
        )
        if (!preferences.edit()
                .clearTransferState()
                .putString(KEY_RECEIPT_SESSION, pending.sessionId)
                .putLong(KEY_RECEIPT_AMOUNT_SATS, pending.amountSats)
                .putString(KEY_RECEIPT_RECEIVER, pending.receiverAddress)
                .putString(KEY_RECEIPT_PAYMENT_TX, pending.transactionId)
                .putLong(KEY_RECEIPT_TS, receiptTimestamp)
                .putString(KEY_TX_HISTORY, history)
                .commit()
        ) {
            throw IllegalStateException(
                "Bitcoin confirmed the settlement, but its local history could not be saved."
            )
        }
        callJs(
            "bishikiPaymentSettled",
            JSONObject()
                .put("sessionId", pending.sessionId)
                .put("paymentTxHash", pending.transactionId)
                .put("serviceTxHash", pending.transactionId)
        )
        pushState()
        refreshWallet(force = true)
    }

    /**
     * Does nothing unless a complete signed payment is stored and the settlement flag can be
     * claimed. The page's retry button and every resume come through here.
     */
    private fun recoverPendingNfcPayment() {
        val preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (!bitcoinClient.configured || pendingSignedPayment(preferences) == null) return
        if (!pendingBroadcastRunning.compareAndSet(false, true)) return
        worker.execute {
            try {
                processPendingNfcPayment(preferences)
            } catch (error: Exception) {
                reportSettlementFailure(error)
            } finally {
                pendingBroadcastRunning.set(false)
            }
        }
    }

    /**
     * Chooses the event from stored state. With no saved signed payment the error is an ordinary
     * send failure. Otherwise the settlement is still owed, and the page gets a retry message with
     * the acceptance flag.
     */
    private fun reportSettlementFailure(error: Exception) {
        val preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val pending = pendingSignedPayment(preferences)
        if (pending == null) {
            callJs("bishikiSendFailed", errorJson(error))
            return
        }
        callJs(
            "bishikiSettlementPending",
            JSONObject()
                .put("message", error.message ?: "Bitcoin settlement is waiting to retry.")
                .put("paymentTxHash", pending.transactionId)
                .put(
                    "paymentAccepted",
                    preferences.getBoolean(KEY_SIGNED_PAYMENT_ACCEPTED, false)
                )
        )
        pushState()
    }

    /**
     * Returns a signed settlement only when every stored field is present and valid: session
     * format, positive amounts and fee, address, raw transaction and txid, and a positive signing
     * time. Any single missing key, for example an amountUsdCents of 0, makes it null, which the
     * rest of the class treats as no settlement pending.
     */
    private fun pendingSignedPayment(preferences: SharedPreferences): PendingSignedPayment? {
        val sessionId = preferences.getString(KEY_SIGNED_PAYMENT_SESSION, "").orEmpty()
        val amountSats = preferences.getLong(KEY_SIGNED_PAYMENT_AMOUNT_SATS, 0L)
        val amountUsdCents = preferences.getLong(KEY_SIGNED_PAYMENT_AMOUNT_USD_CENTS, 0L)
        val serviceFeeSats = preferences.getLong(KEY_SIGNED_SERVICE_AMOUNT_SATS, 0L)
        val receiverAddress = preferences.getString(KEY_SIGNED_PAYMENT_RECEIVER, "").orEmpty()
        val rawTransaction = preferences.getString(KEY_SIGNED_PAYMENT_RAW, "").orEmpty()
        val transactionId = preferences.getString(KEY_SIGNED_PAYMENT_HASH, "").orEmpty()
        val signedAt = preferences.getLong(KEY_SIGNED_PAYMENT_TS, 0L)
        if (
            !isBishikiSessionId(sessionId) ||
            amountSats <= 0L ||
            amountUsdCents <= 0L ||
            serviceFeeSats <= 0L ||
            !isBitcoinAddress(receiverAddress) ||
            !BitcoinClient.isSignedTransaction(rawTransaction) ||
            !isTransactionId(transactionId) ||
            signedAt <= 0L
        ) return null
        return PendingSignedPayment(
            sessionId,
            amountSats,
            amountUsdCents,
            serviceFeeSats,
            receiverAddress,
            rawTransaction,
            transactionId,
            signedAt
        )
    }

    /**
     * First step of sending BTC to an external address. It validates the address and amount,
     * prices the service fee, quotes the miner fee and checks the balance. The quote is stored
     * under its own export keys, which leaves the NFC transfer keys untouched.
     */
    private fun quoteExport(rawAddress: String, rawBtcAmount: String) {
        worker.execute {
            try {
                val preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                check(pendingSignedPayment(preferences) == null) {
                    "Finish the pending Bitcoin settlement before exporting BTC."
                }
                check(pendingIncomingPayment(preferences) == null) {
                    "Wait for the received Bitcoin transaction to settle before exporting BTC."
                }
                // Surrounding whitespace is trimmed before validation. The cleaned address is what
                // gets stored and shown.
                val address = rawAddress.trim()
                require(isBitcoinAddress(address)) { "Enter a valid Bitcoin mainnet address." }
                require(address != walletVault.address()) { "The export address is this wallet." }
                // Parses the BTC amount text into sats. Unparsable text throws, and the catch
                // reports it as bishikiExportFailed.
                val amountSats = BitcoinClient.btcTextToSats(rawBtcAmount)
                val price = bitcoinClient.fetchBtcUsdPrice()
                // Unlike the NFC path, the export fee uses usdCentsToSats' default rounding rather
                // than RoundingMode.UP.
                val serviceFeeSats = BitcoinClient.usdCentsToSats(
                    SERVICE_FEE_USD_CENTS,
                    price.usdMicrosPerBtc
                )
                val fee = bitcoinClient.exportFeeQuote(
                    walletVault.address(),
                    address,
                    amountSats,
                    serviceFeeSats
                )
                val requiredBalance = Math.addExact(
                    Math.addExact(amountSats, serviceFeeSats),
                    fee.maximumFeeSats
                )
                val balanceSats = bitcoinClient.balanceSats(walletVault.address())
                require(balanceSats >= requiredBalance) {
                    "Insufficient BTC for the export, $4.99 service fee, and maximum miner fee."
                }
                preferences.edit()
                    .putString(KEY_PENDING_EXPORT_ADDRESS, address)
                    .putLong(KEY_PENDING_EXPORT_AMOUNT_SATS, amountSats)
                    .putLong(KEY_PENDING_EXPORT_SERVICE_FEE_SATS, serviceFeeSats)
                    .putLong(KEY_PENDING_EXPORT_FEE_RATE, fee.satPerVByte)
                    .putLong(KEY_PENDING_EXPORT_EST_NETWORK_FEE_SATS, fee.estimatedFeeSats)
                    .putLong(KEY_PENDING_EXPORT_MAX_NETWORK_FEE_SATS, fee.maximumFeeSats)
                    .putInt(KEY_PENDING_EXPORT_INPUT_COUNT, fee.inputCount)
                    .putLong(KEY_PENDING_EXPORT_QUOTE_TS, System.currentTimeMillis())
                    .commit()
                callJs(
                    "bishikiExportReady",
                    JSONObject()
                        .put("address", address)
                        .put("amountSats", amountSats.toString())
                        .put("amountBtc", BitcoinClient.satsToBtcString(amountSats, 8))
                        .put(
                            "",
                            BitcoinClient.satsToBtcString(fee.estimatedFeeSats, 8)
                        )
                        .put(
                            "networkFeeMaxBtc",
                            BitcoinClient.satsToBtcString(fee.maximumFeeSats, 8)
                        )
                        .put("satPerVByte", fee.satPerVByte)
                        .put(
                            "serviceFeeUsdCents",
                            SERVICE_FEE_USD_CENTS
                        )
                        .put(
                            "",
                            BitcoinClient.satsToBtcString(serviceFeeSats, 8)
                        )
                        .put("serviceFeeAddress", SERVICE_FEE_ADDRESS)
                )
            } catch (error: Exception) {
                callJs("bishikiExportFailed", errorJson(error))
            }
        }
    }

    /**
     * After a biometric, rebuilds the export from the stored quote, rejecting it once older than
     * FEE_QUOTE_TTL_MS. It signs and broadcasts with the vault key, then clears the quote. The
     * export is recorded in history as pending, to be updated by later chain merges.
     */
    private fun confirmExport() {
        authenticate(
            "Approve BTC export",
            "Confirm the Bitcoin mainnet export and disclosed $4.99 service output.",
            onError = { message -> callJs("bishikiExportFailed", errorJson(message)) },
            onSuccess = {
                worker.execute {
                    try {
                        val preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        check(pendingSignedPayment(preferences) == null) {
                            "Finish the pending Bitcoin settlement before exporting BTC."
                        }
                        val quoteTimestamp = preferences.getLong(KEY_PENDING_EXPORT_QUOTE_TS, 0L)
                        require(System.currentTimeMillis() - quoteTimestamp <= FEE_QUOTE_TTL_MS) {
                            "The export fee quote expired. Review the export again."
                        }
                        val address = preferences.getString(KEY_PENDING_EXPORT_ADDRESS, "").orEmpty()
                        val amountSats = requiredLong(preferences.getLong(KEY_PENDING_EXPORT_AMOUNT_SATS, 0L))
                        val serviceFeeSats = requiredLong(preferences.getLong(KEY_PENDING_EXPORT_SERVICE_FEE_SATS, 0L))
                        val fee = NetworkFeeQuote(
                            requiredLong(preferences.getLong(KEY_PENDING_EXPORT_FEE_RATE, 0L)),
                            requiredLong(preferences.getLong(KEY_PENDING_EXPORT_EST_NETWORK_FEE_SATS, 0L)),
                            requiredLong(preferences.getLong(KEY_PENDING_EXPORT_MAX_NETWORK_FEE_SATS, 0L)),
                            requiredInt(preferences.getInt(KEY_PENDING_EXPORT_INPUT_COUNT, 0))
                        )
                        val broadcast = bitcoinClient.broadcastExport(
                            walletVault.key(),
                            address,
                            amountSats,
                            serviceFeeSats,
                            fee
                        )
                        // The quote is cleared only after a successful broadcast, so a failed
                        // broadcast can be confirmed again while the quote is still fresh.
                        clearExportQuote(preferences)
                        // settlementConfirmed false stores the entry as pending with 0
                        // confirmations, and mergeChainHistory later updates it from the chain.
                        appendHistory("exported", amountSats, broadcast.transactionId, address, null, false)
                        callJs(
                            "bishikiExportBroadcast",
                            JSONObject().put("transactionHash", broadcast.transactionId)
                        )
                        refreshWallet(force = true)
                    } catch (error: Exception) {
                        callJs("bishikiExportFailed", errorJson(error))
                    }
                }
            }
        )
    }

    /**
     * An existing wallet is never replaced from here. The page just receives the current state
     * again.
     */
    private fun requestWalletSetup() {
        if (walletVault.hasWallet()) {
            pushState()
            return
        }
        authenticate(
            "Create GTA VI Bitcoin Wallet",
            "Confirm your identity to protect the new recovery phrase on this device.",
            onError = { message -> callJs("bishikiWalletSetupFailed", errorJson(message)) },
            onSuccess = {
                worker.execute {
                    try {
                        // Wallet creation runs on the worker after the biometric. The page
                        // receives only the new address.
                        val wallet = walletVault.createWallet()
                        callJs("bishikiWalletCreated", JSONObject().put("address", wallet.address))
                        pushState()
                        refreshWallet(force = true)
                    } catch (error: Exception) {
                        callJs("bishikiWalletSetupFailed", errorJson(error))
                    }
                }
            }
        )
    }

    /**
     * Uses authenticate's default error handler. The phrase is shown in a native dialog on the UI
     * thread and is never passed to the page.
     */
    private fun revealRecoveryPhrase() {
        authenticate(
            title = "Reveal recovery phrase",
            description = "Anyone with these words can take every asset in this wallet.",
            onSuccess = {
                worker.execute {
                    try {
                        val phrase = walletVault.revealMnemonic()
                        runOnUiThread { showRecoveryPhraseDialog(phrase) }
                    } catch (error: Exception) {
                        callJs("bishikiWalletOperationFailed", errorJson(error))
                    }
                }
            }
        )
    }

    /**
     * Bridge calls arrive on a WebView background thread, so the dialog is built on the UI thread.
     * An unsigned pending settlement is allowed here, but a signed one blocks replacing the
     * wallet.
     */
    private fun showImportDialog() {
        runOnUiThread {
            val preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (pendingSignedPayment(preferences) != null) {
                callJs(
                    "bishikiWalletOperationFailed",
                    errorJson("Finish the pending Bitcoin settlement before replacing this wallet.")
                )
                return@runOnUiThread
            }
            val input = EditText(this).apply {
                minLines = 4
                maxLines = 8
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                // Autofill is excluded so the typed phrase is not offered to an autofill service.
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
                hint = "Enter 12, 15, 18, 21, or 24 BIP-39 words"
                setPadding(42, 22, 42, 22)
            }
            val dialog = AlertDialog.Builder(this)
                .setTitle("Import Bitcoin wallet")
                .setMessage("This replaces the current GTA VI Bitcoin Wallet on this device. Confirm your backup before continuing.")
                .setView(input)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Continue") { _, _ ->
                    val phrase = input.text.toString()
                    // The field is emptied as soon as the text is read, so the phrase does not
                    // stay in the view while the biometric prompt is shown.
                    input.text.clear()
                    authenticate(
                        "Import Bitcoin wallet",
                        "Confirm your identity to replace the active wallet.",
                        onSuccess = {
                            worker.execute {
                                try {
                                    // Checked again on the worker, because a settlement may have
                                    // been signed between opening the dialog and approving the
                                    // biometric.
                                    check(pendingSignedPayment(preferences) == null) {
                                        "Finish the pending Bitcoin settlement before replacing this wallet."
                                    }
                                    val wallet = walletVault.importWallet(phrase)
                                    // Dropping the cache forces the next refresh to fetch the
                                    // imported wallet instead of showing the old balance.
                                    lastSnapshot = null
                                    callJs("bishikiWalletImported", JSONObject().put("address", wallet.address))
                                    pushState()
                                    refreshWallet(force = true)
                                } catch (error: Exception) {
                                    callJs("bishikiWalletOperationFailed", errorJson(error))
                                }
                            }
                        }
                    )
                }
                .create()
            dialog.setOnShowListener {
                // FLAG_SECURE is added once the window exists, blocking screenshots and screen
                // recording of the phrase field.
                dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).isAllCaps = false
            }
            dialog.show()
        }
    }

    /**
     * Shows the phrase as selectable text in a dialog whose window is marked FLAG_SECURE when
     * shown.
     */
    private fun showRecoveryPhraseDialog(phrase: String) {
        val content = TextView(this).apply {
            text = phrase
            textSize = 18f
            setTextIsSelectable(true)
            setPadding(48, 28, 48, 28)
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle("Recovery phrase")
            .setMessage("Write these words down in order and keep them offline. GTA VI Bitcoin Wallet support will never ask for them.")
            .setView(content)
            .setPositiveButton("Close", null)
            .create()
        dialog.setOnShowListener {
            dialog.window?.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        dialog.show()
    }

    /**
     * Makes this activity's HCE service preferred while it is in the foreground, or releases it.
     * Any exception from the card emulation API is swallowed, so missing HCE support does not
     * crash resume or pause.
     */
    private fun setPreferredHceService(preferred: Boolean) {
        val adapter = nfcAdapter ?: return
        runCatching {
            val emulation = CardEmulation.getInstance(adapter)
            if (preferred) {
                emulation.setPreferredService(this, ComponentName(this, BishikiHceService::class.java))
            } else {
                emulation.unsetPreferredService(this)
            }
        }
    }

    /**
     * On API 35 and later, holding the wallet role decides, when that role is available. Otherwise
     * it checks whether the HCE service is the default for the payment category. A failing query
     * counts as false.
     */
    private fun isDefaultWallet(): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            val roleManager = getSystemService(android.app.role.RoleManager::class.java)
            if (roleManager != null && roleManager.isRoleAvailable(android.app.role.RoleManager.ROLE_WALLET)) {
                return roleManager.isRoleHeld(android.app.role.RoleManager.ROLE_WALLET)
            }
        }
        val adapter = nfcAdapter ?: return false
        return runCatching {
            CardEmulation.getInstance(adapter).isDefaultServiceForCategory(
                ComponentName(this, BishikiHceService::class.java),
                CardEmulation.CATEGORY_PAYMENT
            )
        }.getOrDefault(false)
    }

    /**
     * Tries, in order, the wallet role request, the change-default dialog for this service, the
     * NFC payment settings and the NFC settings. The first intent that starts ends the chain. A
     * status is shown only if every one fails.
     */
    private fun requestDefaultWallet() {
        runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                val roleManager = getSystemService(android.app.role.RoleManager::class.java)
                if (roleManager?.isRoleAvailable(android.app.role.RoleManager.ROLE_WALLET) == true) {
                    if (roleManager.isRoleHeld(android.app.role.RoleManager.ROLE_WALLET)) {
                        pushStatus("GTA VI Bitcoin Wallet is already the default wallet.")
                    } else {
                        startActivity(roleManager.createRequestRoleIntent(android.app.role.RoleManager.ROLE_WALLET))
                    }
                    return@runOnUiThread
                }
            }
            val component = ComponentName(this, BishikiHceService::class.java)
            val contactless = Intent(CardEmulation.ACTION_CHANGE_DEFAULT)
                .putExtra(CardEmulation.EXTRA_CATEGORY, CardEmulation.CATEGORY_PAYMENT)
                .putExtra(CardEmulation.EXTRA_SERVICE_COMPONENT, component)
            if (runCatching { startActivity(contactless) }.isSuccess) return@runOnUiThread
            if (runCatching {
                    startActivity(Intent(Settings.ACTION_NFC_PAYMENT_SETTINGS))
                }.isSuccess) return@runOnUiThread
            if (runCatching { startActivity(Intent(Settings.ACTION_NFC_SETTINGS)) }.isFailure) {
                pushStatus("Default wallet settings are unavailable on this device.")
            }
        }
    }

    /**
     * Shared biometric gate for sensitive actions. On the UI thread it refuses while another
     * prompt runs, requires a strong biometric, and makes sure the vault's authentication key
     * exists. onSuccess runs only after a successful strong biometric. The default onError reports
     * a generic wallet operation failure.
     */
    private fun authenticate(
        title: String,
        description: String,
        onError: (String) -> Unit = { message ->
            callJs("bishikiWalletOperationFailed", errorJson(message))
        },
        onSuccess: () -> Unit
    ) {
        runOnUiThread {
            if (authenticationRunning) {
                onError("Authentication is already in progress.")
                return@runOnUiThread
            }
            if (BiometricManager.from(this).canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG
                ) != BiometricManager.BIOMETRIC_SUCCESS
            ) {
                onError("Enroll a strong biometric before using GTA VI Bitcoin Wallet.")
                return@runOnUiThread
            }
            // A key error, for example after biometric enrollment changed, is reported with its
            // message and no prompt is shown.
            val keyError = runCatching { walletVault.ensureAuthenticationKey() }.exceptionOrNull()
            if (keyError != null) {
                onError(keyError.message ?: "Unable to access the secure wallet key.")
                return@runOnUiThread
            }
            // Set before the prompt so a second request arriving meanwhile is refused, and so
            // onStop does not relock during the prompt.
            authenticationRunning = true
            val prompt = BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                BitcoinAuthenticationCallback(this, onSuccess, onError)
            )
            prompt.authenticate(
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
     * Builds the fee review object from one price. Every USD figure is derived from the same
     * usdMicrosPerBtc, and sats are strings to keep full precision in JavaScript.
     */
    private fun paymentQuoteJson(
        request: BishikiPaymentRequest,
        serviceFeeSats: Long,
        fee: NetworkFeeQuote,
        price: BtcPriceQuote
    ): JSONObject = JSONObject()
        .put("sessionId", request.sessionId)
        .put("amountUsdCents", request.amountUsdCents)
        .put("amountSats", request.amountSats.toString())
        .put("amountBtc", BitcoinClient.satsToBtcString(request.amountSats, 8))
        .put("serviceFeeUsdCents", SERVICE_FEE_USD_CENTS)
        .put("serviceFeeSats", serviceFeeSats.toString())
        .put("", BitcoinClient.satsToBtcString(serviceFeeSats, 8))
        .put("serviceFeeAddress", SERVICE_FEE_ADDRESS)
        .put("networkFeeSats", fee.estimatedFeeSats.toString())
        .put("", BitcoinClient.satsToBtcString(fee.estimatedFeeSats, 8))
        .put("networkFeeMaxSats", fee.maximumFeeSats.toString())
        .put("networkFeeMaxBtc", BitcoinClient.satsToBtcString(fee.maximumFeeSats, 8))
        .put(
            "networkFeeUsdCents",
            BitcoinClient.satsToUsdCents(fee.estimatedFeeSats, price.usdMicrosPerBtc)
        )
        .put(
            "networkFeeMaxUsdCents",
            BitcoinClient.satsToUsdCents(fee.maximumFeeSats, price.usdMicrosPerBtc)
        )
        .put("satPerVByte", fee.satPerVByte)
        .put("usdMicrosPerBtc", price.usdMicrosPerBtc)
        .put("priceUpdatedAt", price.updatedAtEpochMs)

    private fun requireFreshPrice(price: BtcPriceQuote) {
        // abs() also rejects prices dated in the future. With a 120000 ms limit, a price 150 s old
        // throws the stale message.
        require(abs(System.currentTimeMillis() - price.updatedAtEpochMs) <= PRICE_QUOTE_MAX_AGE_MS) {
            "The BTC/USD price is stale. Check the connection and try again."
        }
    }

    private fun validatePaymentValue(
        request: BishikiPaymentRequest,
        currentPrice: BtcPriceQuote
    ) {
        requireFreshPrice(currentPrice)
        val currentUsdValue = BitcoinClient.satsToUsdCents(
            request.amountSats,
            currentPrice.usdMicrosPerBtc
        )
        // Allows a 1% drift of the requested USD value, but never less than two cents.
        val tolerance = maxOf(
            MIN_PAYMENT_VALUE_TOLERANCE_CENTS,
            request.amountUsdCents / PAYMENT_VALUE_TOLERANCE_DIVISOR
        )
        // With a request of 10000 cents, the tolerance is max(2, 100) = 100. A current value of
        // 10150 differs by 150 and is rejected, while 10080 passes. A 150-cent request gets
        // 150/100 = 1, raised to the 2-cent minimum.
        require(abs(currentUsdValue - request.amountUsdCents) <= tolerance) {
            "The BTC/USD value moved or does not match the NFC request. Start the payment again."
        }
    }

    /**
     * Rebuilds the stored ack and validates it by encoding and re-parsing it, so the same rules as
     * the NFC format apply. Missing keys read as "" and 0 and make it null.
     */
    private fun pendingAck(preferences: SharedPreferences): BishikiPaymentAck? {
        val ack = BishikiPaymentAck(
            preferences.getString(KEY_ACK_SESSION, "").orEmpty(),
            preferences.getLong(KEY_ACK_AMOUNT_SATS, 0L),
            preferences.getString(KEY_ACK_RECEIVER, "").orEmpty(),
            preferences.getLong(KEY_ACK_TS, 0L)
        )
        return if (parsePaymentAck(encodePaymentAck(ack)) != null) ack else null
    }

    /**
     * Collects everything the page renders from stored preferences and live objects on each call.
     * getState and pushState therefore always reflect committed state, and empty strings and zeros
     * stand in for absent items.
     */
    private fun nativeStateJson(): JSONObject {
        val preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val request = parsePaymentRequest(preferences.getString(KEY_OUTGOING, "").orEmpty())
        val acknowledgement = pendingAck(preferences)
        val pendingSettlement = pendingSignedPayment(preferences)
        val pendingIncoming = pendingIncomingPayment(preferences)
        return JSONObject()
            .put("walletReady", walletVault.hasWallet())
            .put("address", walletVault.address())
            .put("alchemyConfigured", bitcoinClient.configured)
            .put("nfcAvailable", nfcAdapter != null)
            .put("nfcEnabled", nfcAdapter?.isEnabled == true)
            .put("defaultWallet", isDefaultWallet())
            .put("reader", readerRequested)
            .put("sendSession", request?.sessionId ?: "")
            .put("sendAmountUsdCents", request?.amountUsdCents ?: 0L)
            .put("ackSession", acknowledgement?.sessionId ?: "")
            .put("ackReceiver", acknowledgement?.receiverAddress ?: "")
            .put("settlementPending", pendingSettlement != null)
            .put("settlementPaymentAccepted", preferences.getBoolean(KEY_SIGNED_PAYMENT_ACCEPTED, false))
            .put("settlementReceiptReady", preferences.getBoolean(KEY_SIGNED_RECEIPT_READY, false))
            .put("settlementPaymentTxHash", pendingSettlement?.transactionId.orEmpty())
            .put(
                "settlementAmountBtc",
                pendingSettlement?.let {
                    BitcoinClient.satsToBtcString(it.amountSats, 8)
                }.orEmpty()
            )
            .put("settlementAmountUsdCents", pendingSettlement?.amountUsdCents ?: 0L)
            .put("settlementReceiver", pendingSettlement?.receiverAddress.orEmpty())
            .put("incomingSettlementPending", pendingIncoming != null)
            .put("incomingPaymentTxHash", pendingIncoming?.receipt?.transactionId.orEmpty())
            .put(
                "incomingAmountBtc",
                pendingIncoming?.let {
                    BitcoinClient.satsToBtcString(it.receipt.amountSats, 8)
                }.orEmpty()
            )
            .put("incomingAmountUsdCents", pendingIncoming?.request?.amountUsdCents ?: 0L)
            .put("incomingSender", pendingIncoming?.request?.senderAddress.orEmpty())
            .put("player", playerManager.stateJson())
            .put("history", historyArray())
    }

    private fun pushState() {
        // Nothing is sent before the page loads. onPageFinished pushes the first state itself.
        if (webReady) callJs("bishikiNativeStateChanged", nativeStateJson())
    }

    /**
     * Posts a one-line message to the page, which is dropped until the page has loaded.
     */
    private fun pushStatus(message: String) {
        callJs("bishikiNativeStatus", JSONObject().put("message", message))
    }

    /**
     * Calls window[functionName] only if the page defines it, so unknown handlers are silently
     * skipped. functionName is spliced into script source, so only fixed names from this class
     * should be passed. The call is posted to the UI thread because evaluateJavascript must run
     * there.
     */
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

    /**
     * Writes one entry through historyWithEntry with the current time and pushes state. Export
     * history uses this with settlementConfirmed false.
     */
    private fun appendHistory(
        type: String,
        amountSats: Long,
        transactionHash: String,
        counterparty: String,
        amountUsdCents: Long?,
        settlementConfirmed: Boolean = true
    ) {
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(
                KEY_TX_HISTORY,
                historyWithEntry(
                    type,
                    amountSats,
                    transactionHash,
                    counterparty,
                    amountUsdCents,
                    System.currentTimeMillis(),
                    settlementConfirmed
                )
            )
            .commit()
        pushState()
    }

    /**
     * Returns the new history JSON without saving it, so callers can commit it together with other
     * keys. An entry with the same hash, compared case-insensitively, is updated in place and
     * keeps its position. Otherwise the new entry goes first and at most MAX_HISTORY - 1 older
     * ones follow, so the list never exceeds MAX_HISTORY.
     */
    private fun historyWithEntry(
        type: String,
        amountSats: Long,
        transactionHash: String,
        counterparty: String,
        amountUsdCents: Long?,
        timestamp: Long,
        settlementConfirmed: Boolean = true
    ): String {
        val existing = historyArray()
        for (index in 0 until existing.length()) {
            val existingEntry = existing.optJSONObject(index) ?: continue
            if (existingEntry.optString("transactionHash")
                    .equals(transactionHash, ignoreCase = true)
            ) {
                existingEntry
                    .put("type", type)
                    .put("amountSats", amountSats.toString())
                    .put("amountBtc", BitcoinClient.satsToBtcString(amountSats, 8))
                    .put("amountUsdCents", amountUsdCents ?: JSONObject.NULL)
                    .put("counterparty", counterparty)
                    .put("settlementStatus", if (settlementConfirmed) "settled" else "pending")
                    .put("transactionStatus", if (settlementConfirmed) "Transaction Settled" else "Transaction Sent")
                    .put(
                        "confirmations",
                        if (settlementConfirmed) existingEntry.optInt("confirmations", 0).coerceAtLeast(1) else 0
                    )
                    .put("timestamp", timestamp)
                return existing.toString()
            }
        }
        val updated = JSONArray().put(
            JSONObject()
                .put("type", type)
                .put("amountSats", amountSats.toString())
                .put("amountBtc", BitcoinClient.satsToBtcString(amountSats, 8))
                .put("amountUsdCents", amountUsdCents ?: JSONObject.NULL)
                .put("transactionHash", transactionHash)
                .put("counterparty", counterparty)
                .put("settlementStatus", if (settlementConfirmed) "settled" else "pending")
                .put("transactionStatus", if (settlementConfirmed) "Transaction Settled" else "Transaction Sent")
                .put("confirmations", if (settlementConfirmed) 1 else 0)
                .put("timestamp", timestamp)
        )
        // With 100 stored entries, the new one plus the first 99 are kept, so the oldest drops
        // off.
        for (index in 0 until minOf(existing.length(), MAX_HISTORY - 1)) {
            updated.put(existing.getJSONObject(index))
        }
        return updated.toString()
    }

    /**
     * Merges chain transactions into stored history keyed by lowercase txid and saves the result
     * sorted newest first, trimmed to MAX_HISTORY. An empty chain list leaves history untouched.
     * Local entries whose hash is not a valid transaction id are not put in the map, so a
     * non-empty merge drops them.
     */
    private fun mergeChainHistory(chainHistory: List<BitcoinHistoryEntry>) {
        if (chainHistory.isEmpty()) return
        val local = historyArray()
        val localByTransaction = linkedMapOf<String, JSONObject>()
        for (index in 0 until local.length()) {
            val entry = local.optJSONObject(index) ?: continue
            val hash = entry.optString("transactionHash").lowercase(Locale.US)
            if (isTransactionId(hash)) localByTransaction[hash] = entry
        }
        // Chain entries update matching local ones: the local type, amounts, counterparty and
        // timestamp stay, status and confirmations come from the chain; local-only entries are kept.
        for (remote in chainHistory) {
            val hash = remote.transactionId.lowercase(Locale.US)
            val existing = localByTransaction[hash]
            val confirmed = remote.confirmations > 0
            localByTransaction[hash] = JSONObject()
                .put(
                    "type",
                    existing?.optString("type")?.takeIf { it.isNotBlank() } ?: remote.type
                )
                .put(
                    "amountSats",
                    existing?.optString("amountSats")?.takeIf { it.isNotBlank() }
                        ?: remote.amountSats.toString()
                )
                .put(
                    "amountBtc",
                    existing?.optString("amountBtc")?.takeIf { it.isNotBlank() }
                        ?: BitcoinClient.satsToBtcString(remote.amountSats, 8)
                )
                .put(
                    "amountUsdCents",
                    if (existing?.isNull("amountUsdCents") == false)
                        existing.optLong("amountUsdCents")
                    else JSONObject.NULL
                )
                .put("transactionHash", hash)
                .put(
                    "counterparty",
                    existing?.optString("counterparty")?.takeIf { it.isNotBlank() }
                        ?: remote.counterparty
                )
                .put("settlementStatus", if (confirmed) "settled" else "pending")
                .put("transactionStatus", if (confirmed) "Transaction Settled" else "Transaction Sent")
                .put("confirmations", remote.confirmations)
                .put(
                    "timestamp",
                    existing?.optLong("timestamp", 0L)?.takeIf { it > 0L } ?: remote.timestamp
                )
        }
        val updated = JSONArray()
        // Order comes from NewestHistoryFirstComparator, not from insertion. take keeps only the
        // newest MAX_HISTORY entries.
        localByTransaction.values
            .sortedWith(NewestHistoryFirstComparator())
            .take(MAX_HISTORY)
            .forEach(updated::put)
        getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_TX_HISTORY, updated.toString()).commit()
    }

    /**
     * Missing history reads as "[]", and corrupt JSON yields an empty array, so callers never see
     * a parse error.
     */
    private fun historyArray(): JSONArray =
        runCatching {
            JSONArray(
                getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_TX_HISTORY, "[]")
            )
        }.getOrDefault(JSONArray())

    /**
     * Removes every export quote key in one commit. confirmExport then fails its TTL and
     * requiredLong checks until a new quote is made.
     */
    private fun clearExportQuote(preferences: SharedPreferences) {
        preferences.edit()
            .remove(KEY_PENDING_EXPORT_ADDRESS)
            .remove(KEY_PENDING_EXPORT_AMOUNT_SATS)
            .remove(KEY_PENDING_EXPORT_SERVICE_FEE_SATS)
            .remove(KEY_PENDING_EXPORT_FEE_RATE)
            .remove(KEY_PENDING_EXPORT_EST_NETWORK_FEE_SATS)
            .remove(KEY_PENDING_EXPORT_MAX_NETWORK_FEE_SATS)
            .remove(KEY_PENDING_EXPORT_INPUT_COUNT)
            .remove(KEY_PENDING_EXPORT_QUOTE_TS)
            .commit()
    }

    // Reads the HCE payload in chunks until a failed, empty or short response.
    private fun readHcePayload(iso: IsoDep): String {
        // The chunk index goes in P1, so at most 32 GET commands are sent. Each response loses its
        // two status bytes, and the collected bytes are decoded as UTF-8 only at the end.
        val output = mutableListOf<Byte>()
        repeat(32) {
            val response = iso.transceive(byteArrayOf(0x00, INS_GET_PAYLOAD.toByte(), it.toByte(), 0x00, 0x00))
            if (!isSuccess(response)) return output.toByteArray().toString(StandardCharsets.UTF_8)
            val chunk = response.copyOfRange(0, response.size - 2)
            if (chunk.isEmpty()) return output.toByteArray().toString(StandardCharsets.UTF_8)
            output += chunk.toList()
            // A chunk shorter than HCE_CHUNK_SIZE marks the last one. A payload that is an exact
            // multiple of the chunk size ends on the next, empty reply instead.
            if (chunk.size < HCE_CHUNK_SIZE) return output.toByteArray().toString(StandardCharsets.UTF_8)
        }
        return output.toByteArray().toString(StandardCharsets.UTF_8)
    }

    /**
     * Sends the encoded ack as one command with a single-byte length. The 240-byte limit keeps it
     * inside a short APDU, and a 200-byte ack goes out with length byte 0xC8. Only a 90 00 reply
     * counts as accepted.
     */
    private fun sendReceiveAck(iso: IsoDep, acknowledgement: BishikiPaymentAck): Boolean {
        val ackBytes = encodePaymentAck(acknowledgement).toByteArray(StandardCharsets.UTF_8)
        if (ackBytes.size > 240) return false
        return isSuccess(iso.transceive(byteArrayOf(0x00, INS_ACK_SEND.toByte(), 0x00, 0x00, ackBytes.size.toByte()) + ackBytes))
    }

    /**
     * Methods the page reaches as window.BishikiNative. They run on a WebView background thread,
     * so UI work is posted with runOnUiThread and slow work goes through the activity methods that
     * use the worker.
     */
    inner class BishikiBridge {
        /**
         * Called synchronously by the page. It builds the same JSON that pushState sends.
         */
        @JavascriptInterface fun getState(): String = nativeStateJson().toString()
        /**
         * The manual refresh also resumes any pending settlement and receive before forcing a new
         * snapshot.
         */
        @JavascriptInterface fun refreshWallet() {
            recoverPendingNfcPayment()
            recoverPendingReceive()
            refreshWallet(force = true)
        }
        @JavascriptInterface fun requestWalletSetup() = this@BitcoinWalletActivity.requestWalletSetup()
        @JavascriptInterface fun revealRecoveryPhrase() = this@BitcoinWalletActivity.revealRecoveryPhrase()
        @JavascriptInterface fun importRecoveryPhrase() = this@BitcoinWalletActivity.showImportDialog()
        @JavascriptInterface
        fun getReceiveQrDataUrl(): String {
            // Returns "" when no wallet address exists, so the page can hide the QR.
            val address = this@BitcoinWalletActivity.walletVault.address().takeIf(String::isNotBlank)
                ?: return ""
            return bitcoinAddressQrDataUrl(address)
        }
        @JavascriptInterface
        fun copyWalletAddress() {
            val address = this@BitcoinWalletActivity.walletVault.address()
            if (address.isBlank()) return
            this@BitcoinWalletActivity.runOnUiThread {
                val clipboard =
                    this@BitcoinWalletActivity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(
                    ClipData.newPlainText("GTA VI Bitcoin Wallet Bitcoin address", address)
                )
                this@BitcoinWalletActivity.pushStatus("Bitcoin deposit address copied.")
            }
        }
        @JavascriptInterface fun prepareNfcSend(usdCents: String) {
            this@BitcoinWalletActivity.prepareNfcSend(usdCents)
        }
        @JavascriptInterface fun quotePendingPayment() {
            this@BitcoinWalletActivity.quotePendingPayment()
        }
        @JavascriptInterface fun confirmPendingPayment(sessionId: String) {
            this@BitcoinWalletActivity.confirmPendingPayment(sessionId)
        }
        /**
         * Cancelling is allowed only before signing. Once a signed transaction is stored it must
         * be settled, so the request is refused.
         */
        @JavascriptInterface fun cancelPendingPayment() {
            val preferences = getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (pendingSignedPayment(preferences) != null) {
                pushStatus("A signed Bitcoin settlement cannot be cancelled. Retry it when online.")
                pushState()
                return
            }
            // Clears the request, ack and quote in one commit, and the NFC receiver then has
            // nothing to pay.
            preferences.edit().clearTransferState().commit()
            pushState()
            pushStatus("Pending NFC payment cancelled.")
        }
        @JavascriptInterface fun retryPendingSettlement() {
            this@BitcoinWalletActivity.recoverPendingNfcPayment()
        }
        @JavascriptInterface fun setReceiveEnabled(enabled: Boolean) {
            // The flag is written here. Reader mode itself is toggled on the UI thread, where
            // refreshReaderMode calls the adapter.
            this@BitcoinWalletActivity.readerRequested = enabled
            this@BitcoinWalletActivity.runOnUiThread {
                this@BitcoinWalletActivity.refreshReaderMode()
                this@BitcoinWalletActivity.pushState()
            }
        }
        @JavascriptInterface fun quoteExport(address: String, btcAmount: String) {
            this@BitcoinWalletActivity.quoteExport(address, btcAmount)
        }
        @JavascriptInterface fun confirmExport() { this@BitcoinWalletActivity.confirmExport() }
        @JavascriptInterface fun playGtaRadio(mode: String) {
            this@BitcoinWalletActivity.playerManager.playRadio(mode)
        }
        @JavascriptInterface fun toggleDiamondPlayback() {
            this@BitcoinWalletActivity.playerManager.togglePlayback()
        }
        @JavascriptInterface fun scanDiamondHandoff() {
            this@BitcoinWalletActivity.runOnUiThread {
                this@BitcoinWalletActivity.playerManager.scanDiamondCapsule()
            }
        }
        @JavascriptInterface fun playEncryptedDiamondAudio() {
            this@BitcoinWalletActivity.playerManager.playVault()
        }
        @JavascriptInterface fun clearEncryptedDiamondAudio() {
            this@BitcoinWalletActivity.playerManager.clearVault()
        }
        @JavascriptInterface fun requestDefaultWallet() {
            this@BitcoinWalletActivity.requestDefaultWallet()
        }
        @JavascriptInterface
        fun openWalletConnect() {
            runOnUiThread {
                startActivity(
                    Intent(this@BitcoinWalletActivity, WalletConnectActivity::class.java)
                )
            }
        }
        @JavascriptInterface
        fun switchChain(chain: String) {
            // Only ETHEREUM switches chains; any other value is ignored.
            if (!chain.equals("ETHEREUM", ignoreCase = true)) return
            this@BitcoinWalletActivity.runOnUiThread {
                ChainNavigator.open(this@BitcoinWalletActivity, WalletChain.ETHEREUM)
            }
        }
    }

    companion object {
        private const val MAX_HISTORY = 100
        /**
         * A cached snapshot is reused for 15 s, and prices and fee quotes are trusted for 120 s
         * each.
         */
        private const val REFRESH_INTERVAL_MS = 15_000L
        private const val PRICE_QUOTE_MAX_AGE_MS = 120_000L
        private const val FEE_QUOTE_TTL_MS = 120_000L
        /**
         * The divisor 100 makes the payment-value tolerance 1% of the USD request, with 2 cents as
         * the floor.
         */
        private const val PAYMENT_VALUE_TOLERANCE_DIVISOR = 100L
        private const val MIN_PAYMENT_VALUE_TOLERANCE_CENTS = 2L
        /**
         * Builds a session id from a random UUID with its dashes removed and upper-cased, giving
         * 32 hex characters.
         */
        private fun newSessionId() = "" + UUID.randomUUID().toString().replace("-", "").uppercase(Locale.US)

        /**
         * Treats the 0 default of a missing preference as invalid, so a cleared quote throws
         * instead of being used.
         */
        private fun requiredLong(value: Long): Long {
            check(value > 0L) { "The stored transaction quote is invalid." }
            return value
        }

        private fun requiredInt(value: Int): Int {
            check(value > 0) { "The stored transaction quote is invalid." }
            return value
        }

        /**
         * Uses the exception's message, or a generic wallet message when there is none.
         */
        private fun errorJson(error: Throwable) = errorJson(
            error.message ?: "GTA VI Bitcoin Wallet operation failed."
        )

        private fun errorJson(message: String) = JSONObject().put("message", message)

        /**
         * Builds an ISO 7816 SELECT-by-name command: CLA 00, INS A4, P1 04, P2 00, Lc equal to the
         * AID byte count, the AID, then Le 00. A 14-character hex AID gives Lc 7.
         */
        private fun selectAid(aidHex: String): ByteArray =
            byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, (aidHex.length / 2).toByte()) + aidHex.hexToBytes() + byteArrayOf(0x00)

        /**
         * Accepts only a 90 00 response whose data, decoded as UTF-8, equals HCE_GREETING exactly.
         * A bare status with no data is rejected.
         */
        private fun isBishikiWallet(response: ByteArray): Boolean {
            if (!isSuccess(response) || response.size <= 2) return false
            return response.copyOfRange(0, response.size - 2)
                .toString(StandardCharsets.UTF_8) == HCE_GREETING
        }

        /**
         * Checks for the ISO 7816 success status word 90 00 in the last two bytes. Responses
         * shorter than two bytes fail.
         */
        private fun isSuccess(response: ByteArray): Boolean =
            response.size >= 2 &&
                response[response.size - 2] == 0x90.toByte() &&
                response[response.size - 1] == 0.toByte()

        /**
         * Spaces are removed before decoding, so "A0 00 01" gives three bytes. With an odd length
         * the last character is ignored, and non-hex characters make toInt(16) throw.
         */
        private fun String.hexToBytes(): ByteArray {
            val clean = replace(" ", "").uppercase(Locale.US)
            return ByteArray(clean.length / 2) { index ->
                clean.substring(index * 2, index * 2 + 2).toInt(16).toByte()
            }
        }
    }
}

/*
 * Defines the preference keys, limits and pipe-separated text formats for payment requests,
 * acknowledgements and receipts. Each encoder joins a fixed prefix and the fields with "|". Each
 * parser checks for the exact part count and prefix, and returns null unless every number is
 * positive and every session id, address and transaction id passes the validators here. Transfer
 * progress is stored one field per key. The clear functions only queue removals on an editor, so
 * the caller must commit or apply; initializeBishikiStorage is the one place here that commits.
 */
package com.dorvotor.bishikiwallet

import android.content.SharedPreferences
import com.dorvotor.gtavi.ps5wallet.BuildConfig
import org.bitcoinj.base.Address
import org.bitcoinj.params.MainNetParams

internal const val PREFS = "bishiki_wallet_bitcoin_prefs"
internal const val KEY_WALLET_ADDRESS = "wallet_address"
/**
 * The seed's ciphertext and IV have their own keys. Neither clear function removes them, nor the
 * wallet address, history or completed-receive keys, so clearing transfer state leaves them in
 * place.
 */
internal const val KEY_SEED_CIPHERTEXT = "wallet_seed_ciphertext"
internal const val KEY_SEED_IV = "wallet_seed_iv"
internal const val KEY_OUTGOING = "outgoing_payment_request"
internal const val KEY_TX_HISTORY = "transaction_history"
internal const val KEY_COMPLETED_RECEIVE_PAYMENT_TX = "completed_receive_payment_tx"
internal const val KEY_COMPLETED_RECEIVE_SESSION = "completed_receive_session"
/**
 * The pending-send group is removed by both clearPendingSendRequest and clearTransferState, along
 * with KEY_OUTGOING.
 */
internal const val KEY_PENDING_SEND_SESSION = "pending_send_session"
internal const val KEY_PENDING_SEND_AMOUNT_SATS = "pending_send_amount_sats"
internal const val KEY_PENDING_SEND_AMOUNT_USD_CENTS = "pending_send_amount_usd_cents"
internal const val KEY_PENDING_SEND_PRICE_MICROS = "pending_send_price_micros"
internal const val KEY_PENDING_SERVICE_FEE_SATS = "pending_service_fee_sats"
internal const val KEY_PENDING_FEE_RATE = "pending_fee_rate_sats_vbyte"
internal const val KEY_PENDING_EST_NETWORK_FEE_SATS = "pending_est_network_fee_sats"
internal const val KEY_PENDING_MAX_NETWORK_FEE_SATS = "pending_max_network_fee_sats"
internal const val KEY_PENDING_INPUT_COUNT = "pending_input_count"
internal const val KEY_PENDING_FEE_QUOTE_TS = "pending_fee_quote_ts"
internal const val KEY_PENDING_RECEIVE_SESSION = "pending_receive_session"
internal const val KEY_PENDING_RECEIVE_AMOUNT_SATS = "pending_receive_amount_sats"
internal const val KEY_PENDING_RECEIVE_PAYLOAD = "pending_receive_payload"
internal const val KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD = "pending_receive_receipt_payload"
internal const val KEY_PENDING_RECEIVE_TS = "pending_receive_ts"
/**
 * The signed-payment and export keys survive clearPendingSendRequest and are dropped only by
 * clearTransferState.
 */
internal const val KEY_SIGNED_PAYMENT_SESSION = "signed_payment_session"
internal const val KEY_SIGNED_PAYMENT_AMOUNT_SATS = "signed_payment_amount_sats"
internal const val KEY_SIGNED_PAYMENT_AMOUNT_USD_CENTS = "signed_payment_amount_usd_cents"
internal const val KEY_SIGNED_SERVICE_AMOUNT_SATS = "signed_service_amount_sats"
internal const val KEY_SIGNED_PAYMENT_RECEIVER = "signed_payment_receiver"
internal const val KEY_SIGNED_PAYMENT_RAW = "signed_payment_raw"
internal const val KEY_SIGNED_PAYMENT_HASH = "signed_payment_hash"
internal const val KEY_SIGNED_PAYMENT_ACCEPTED = "signed_payment_accepted"
internal const val KEY_SIGNED_RECEIPT_READY = "signed_receipt_ready"
internal const val KEY_SIGNED_PAYMENT_TS = "signed_payment_ts"
internal const val KEY_PENDING_EXPORT_ADDRESS = "pending_export_address"
internal const val KEY_PENDING_EXPORT_AMOUNT_SATS = "pending_export_amount_sats"
internal const val KEY_PENDING_EXPORT_SERVICE_FEE_SATS = "pending_export_service_fee_sats"
internal const val KEY_PENDING_EXPORT_FEE_RATE = "pending_export_fee_rate_sats_vbyte"
internal const val KEY_PENDING_EXPORT_EST_NETWORK_FEE_SATS = "pending_export_est_network_fee_sats"
internal const val KEY_PENDING_EXPORT_MAX_NETWORK_FEE_SATS = "pending_export_max_network_fee_sats"
internal const val KEY_PENDING_EXPORT_INPUT_COUNT = "pending_export_input_count"
internal const val KEY_PENDING_EXPORT_QUOTE_TS = "pending_export_quote_ts"
/**
 * The ack keys go with the pending send request, while the receipt keys below go only with the
 * full transfer state.
 */
internal const val KEY_ACK_SESSION = "ack_session_id"
internal const val KEY_ACK_AMOUNT_SATS = "ack_amount_sats"
internal const val KEY_ACK_RECEIVER = "ack_receiver_address"
internal const val KEY_ACK_TS = "ack_ts"
internal const val KEY_RECEIPT_SESSION = "receipt_session_id"
internal const val KEY_RECEIPT_AMOUNT_SATS = "receipt_amount_sats"
internal const val KEY_RECEIPT_RECEIVER = "receipt_receiver_address"
internal const val KEY_RECEIPT_PAYMENT_TX = "receipt_payment_tx"
internal const val KEY_RECEIPT_TS = "receipt_ts"

internal val SERVICE_FEE_ADDRESS = BuildConfig.BITCOIN_SERVICE_FEE_ADDRESS
/**
 * 499 cents is 4.99 US dollars, kept in cents so the amount stays an integer Long.
 */
internal const val SERVICE_FEE_USD_CENTS = 499L
/**
 * 10 × 60,000 ms = 600,000 ms, which is ten minutes. parsePaymentRequest does not check a
 * request's timestamp against it.
 */
internal const val PAYMENT_REQUEST_TTL_MS = 10 * 60_000L
internal const val AID_HEX = "F042495348494B49425443"
/**
 * Each message type starts with its own prefix, and a parser rejects any other prefix, so a
 * receipt never parses as a request.
 */
internal const val PAYMENT_REQUEST_PREFIX = "BWBTC1"
internal const val PAYMENT_ACK_PREFIX = "BWBTA1"
internal const val PAYMENT_RECEIPT_PREFIX = "BWBTR1"
internal const val INS_GET_PAYLOAD = 0x20
internal const val INS_ACK_SEND = 0x30
internal const val HCE_GREETING = "BISHIKI-BTC-HCE/1"
internal const val HCE_CHUNK_SIZE = 220
internal const val MAX_OUTGOING_CHARS = 1900

/**
 * A session id is 8 to 64 uppercase letters, digits or hyphens. matches() needs the whole string
 * to fit, so lowercase letters or surrounding spaces fail.
 */
private val sessionPattern = Regex("[A-Z0-9-]{8,64}")
private val transactionPattern = Regex("[0-9a-fA-F]{64}")

/**
 * Null becomes empty and fails the length check. Only 26 to 90 characters reach bitcoinj, which
 * parses against main-network parameters. runCatching turns any parse exception into false.
 */
internal fun isBitcoinAddress(value: String?): Boolean {
    val address = value.orEmpty()
    return address.length in 26..90 && runCatching {
        Address.fromString(MainNetParams.get(), address)
    }.isSuccess
}

internal fun isTransactionId(value: String?): Boolean =
    transactionPattern.matches(value.orEmpty())

internal fun isBishikiSessionId(value: String?): Boolean =
    sessionPattern.matches(value.orEmpty())

/**
 * Returns the stored address only if it still validates; a missing or malformed value yields an
 * empty string rather than null.
 */
internal fun walletAddress(prefs: SharedPreferences): String {
    val saved = prefs.getString(KEY_WALLET_ADDRESS, "").orEmpty()
    return saved.takeIf(::isBitcoinAddress).orEmpty()
}

/**
 * commit() writes synchronously, so reads right after this call already see the cleared state. A
 * blank or well-formed request leaves storage untouched.
 */
internal fun initializeBishikiStorage(prefs: SharedPreferences) {
    val outgoing = prefs.getString(KEY_OUTGOING, "").orEmpty()
    // Drop a stored request that no longer parses, together with all related transfer state.
    if (outgoing.isNotBlank() && parsePaymentRequest(outgoing) == null) {
        clearTransferState(prefs.edit()).commit()
    }
}

/**
 * Example: session ABCD-1234 with 50000 sats and 2500 cents (0.0005 BTC at 50000000000 micros per
 * BTC is 25 dollars) gives BWBTC1|ABCD-1234|50000|2500|<address>|50000000000|<timestamp>. Fields
 * are not escaped, so a field holding "|" yields a payload the parser rejects.
 */
internal fun encodePaymentRequest(request: BishikiPaymentRequest): String = listOf(
    PAYMENT_REQUEST_PREFIX,
    request.sessionId,
    request.amountSats.toString(),
    request.amountUsdCents.toString(),
    request.senderAddress,
    request.usdMicrosPerBtc.toString(),
    request.timestamp.toString(),
).joinToString("|")

/**
 * Trims only the whole payload, then requires seven parts. A non-numeric amount, cents, price or
 * timestamp returns null before the other checks. Agreement between sats, cents and price is not
 * checked.
 */
internal fun parsePaymentRequest(payload: String): BishikiPaymentRequest? {
    val parts = payload.trim().split("|")
    if (parts.size != 7 || parts[0] != PAYMENT_REQUEST_PREFIX) return null
    val amount = parts[2].toLongOrNull() ?: return null
    val usdCents = parts[3].toLongOrNull() ?: return null
    val price = parts[5].toLongOrNull() ?: return null
    val timestamp = parts[6].toLongOrNull() ?: return null
    if (
        !isBishikiSessionId(parts[1]) ||
        amount <= 0 ||
        usdCents <= 0 ||
        !isBitcoinAddress(parts[4]) ||
        price <= 0 ||
        timestamp <= 0
    ) return null
    return BishikiPaymentRequest(parts[1], amount, usdCents, parts[4], price, timestamp)
}

internal fun encodePaymentAck(ack: BishikiPaymentAck): String = listOf(
    PAYMENT_ACK_PREFIX,
    ack.sessionId,
    ack.amountSats.toString(),
    ack.receiverAddress,
    ack.timestamp.toString(),
).joinToString("|")

/**
 * Same scheme with five parts: prefix, session id, positive sats, receiver address and positive
 * timestamp.
 */
internal fun parsePaymentAck(payload: String): BishikiPaymentAck? {
    val parts = payload.trim().split("|")
    if (parts.size != 5 || parts[0] != PAYMENT_ACK_PREFIX) return null
    val amount = parts[2].toLongOrNull() ?: return null
    val timestamp = parts[4].toLongOrNull() ?: return null
    if (
        !isBishikiSessionId(parts[1]) ||
        amount <= 0 ||
        !isBitcoinAddress(parts[3]) ||
        timestamp <= 0
    ) return null
    return BishikiPaymentAck(parts[1], amount, parts[3], timestamp)
}

internal fun encodePaymentReceipt(receipt: BishikiPaymentReceipt): String = listOf(
    PAYMENT_RECEIPT_PREFIX,
    receipt.sessionId,
    receipt.amountSats.toString(),
    receipt.receiverAddress,
    receipt.transactionId,
    receipt.timestamp.toString(),
).joinToString("|")

/**
 * Six parts; the fifth must also be a 64-hex-digit transaction id.
 */
internal fun parsePaymentReceipt(payload: String): BishikiPaymentReceipt? {
    val parts = payload.trim().split("|")
    if (parts.size != 6 || parts[0] != PAYMENT_RECEIPT_PREFIX) return null
    val amount = parts[2].toLongOrNull() ?: return null
    val timestamp = parts[5].toLongOrNull() ?: return null
    if (
        !isBishikiSessionId(parts[1]) ||
        amount <= 0 ||
        !isBitcoinAddress(parts[3]) ||
        !isTransactionId(parts[4]) ||
        timestamp <= 0
    ) return null
    return BishikiPaymentReceipt(parts[1], amount, parts[3], parts[4], timestamp)
}

/**
 * True only when the session id and satoshi amount equal the request's and the receiver string
 * equals ownAddress exactly. The transaction id and timestamps are not compared, and a 49000-sat
 * receipt fails against a 50000-sat request.
 */
internal fun matchesIncomingReceipt(
    request: BishikiPaymentRequest,
    receipt: BishikiPaymentReceipt,
    ownAddress: String,
): Boolean = request.sessionId == receipt.sessionId &&
    request.amountSats == receipt.amountSats &&
    receipt.receiverAddress == ownAddress

/**
 * Returns the same editor for chaining, and nothing is written until the caller commits or
 * applies.
 */
internal fun clearPendingReceiveState(editor: SharedPreferences.Editor): SharedPreferences.Editor = editor
    .remove(KEY_PENDING_RECEIVE_SESSION)
    .remove(KEY_PENDING_RECEIVE_AMOUNT_SATS)
    .remove(KEY_PENDING_RECEIVE_PAYLOAD)
    .remove(KEY_PENDING_RECEIVE_TS)
    .remove(KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD)

/**
 * Removes every send, signed-payment, export, ack and receipt key, then the pending-receive group
 * through clearPendingReceiveState.
 */
internal fun clearTransferState(editor: SharedPreferences.Editor): SharedPreferences.Editor = clearPendingReceiveState(
    editor
        .remove(KEY_OUTGOING)
        .remove(KEY_PENDING_SEND_SESSION)
        .remove(KEY_PENDING_SEND_AMOUNT_SATS)
        .remove(KEY_PENDING_SEND_AMOUNT_USD_CENTS)
        .remove(KEY_PENDING_SEND_PRICE_MICROS)
        .remove(KEY_PENDING_SERVICE_FEE_SATS)
        .remove(KEY_PENDING_FEE_RATE)
        .remove(KEY_PENDING_EST_NETWORK_FEE_SATS)
        .remove(KEY_PENDING_MAX_NETWORK_FEE_SATS)
        .remove(KEY_PENDING_INPUT_COUNT)
        .remove(KEY_PENDING_FEE_QUOTE_TS)
        .remove(KEY_SIGNED_PAYMENT_SESSION)
        .remove(KEY_SIGNED_PAYMENT_AMOUNT_SATS)
        .remove(KEY_SIGNED_PAYMENT_AMOUNT_USD_CENTS)
        .remove(KEY_SIGNED_SERVICE_AMOUNT_SATS)
        .remove(KEY_SIGNED_PAYMENT_RECEIVER)
        .remove(KEY_SIGNED_PAYMENT_RAW)
        .remove(KEY_SIGNED_PAYMENT_HASH)
        .remove(KEY_SIGNED_PAYMENT_ACCEPTED)
        .remove(KEY_SIGNED_RECEIPT_READY)
        .remove(KEY_SIGNED_PAYMENT_TS)
        .remove(KEY_PENDING_EXPORT_ADDRESS)
        .remove(KEY_PENDING_EXPORT_AMOUNT_SATS)
        .remove(KEY_PENDING_EXPORT_SERVICE_FEE_SATS)
        .remove(KEY_PENDING_EXPORT_FEE_RATE)
        .remove(KEY_PENDING_EXPORT_EST_NETWORK_FEE_SATS)
        .remove(KEY_PENDING_EXPORT_MAX_NETWORK_FEE_SATS)
        .remove(KEY_PENDING_EXPORT_INPUT_COUNT)
        .remove(KEY_PENDING_EXPORT_QUOTE_TS)
        .remove(KEY_ACK_SESSION)
        .remove(KEY_ACK_AMOUNT_SATS)
        .remove(KEY_ACK_RECEIVER)
        .remove(KEY_ACK_TS)
        .remove(KEY_RECEIPT_SESSION)
        .remove(KEY_RECEIPT_AMOUNT_SATS)
        .remove(KEY_RECEIPT_RECEIVER)
        .remove(KEY_RECEIPT_PAYMENT_TX)
        .remove(KEY_RECEIPT_TS)
)

@JvmName("clearTransferStateOf")
internal fun SharedPreferences.Editor.clearTransferState(): SharedPreferences.Editor = clearTransferState(this)

@JvmName("clearPendingSendRequestOf")
internal fun SharedPreferences.Editor.clearPendingSendRequest(): SharedPreferences.Editor = clearPendingSendRequest(this)

/**
 * Narrower than clearTransferState: drops the outgoing request, its fee quote and any ack, but
 * keeps the signed-payment, export, receipt and pending-receive keys.
 */
internal fun clearPendingSendRequest(editor: SharedPreferences.Editor): SharedPreferences.Editor = editor
    .remove(KEY_OUTGOING)
    .remove(KEY_PENDING_SEND_SESSION)
    .remove(KEY_PENDING_SEND_AMOUNT_SATS)
    .remove(KEY_PENDING_SEND_AMOUNT_USD_CENTS)
    .remove(KEY_PENDING_SEND_PRICE_MICROS)
    .remove(KEY_PENDING_SERVICE_FEE_SATS)
    .remove(KEY_PENDING_FEE_RATE)
    .remove(KEY_PENDING_EST_NETWORK_FEE_SATS)
    .remove(KEY_PENDING_MAX_NETWORK_FEE_SATS)
    .remove(KEY_PENDING_INPUT_COUNT)
    .remove(KEY_PENDING_FEE_QUOTE_TS)
    .remove(KEY_ACK_SESSION)
    .remove(KEY_ACK_AMOUNT_SATS)
    .remove(KEY_ACK_RECEIVER)
    .remove(KEY_ACK_TS)

/*
 * Defines the wallet's shared payment vocabulary: preference keys, payload prefixes and limits,
 * plus helpers that validate, encode and parse three pipe-delimited messages (request, ack and
 * receipt). Each encode function joins its fields in a fixed order, and the matching parse
 * function reads them back by index, so the two must change together. Parsers return null instead
 * of throwing when any field is malformed or out of range. The clear helpers remove groups of keys
 * from the caller's SharedPreferences.Editor and return it for chaining, and nothing is written
 * until the caller commits or applies. initializeDiamondStorage uses the request parser to wipe
 * transfer state when the stored outgoing request no longer parses.
 */
package com.dorvotor.diamondwallet

import android.content.SharedPreferences
import java.math.BigInteger

const val PREFS = "diamond_wallet_prefs"
const val AID_HEX = "F04449414D4F4E44"
const val INS_GET_PAYLOAD = 0x20
const val INS_ACK_SEND = 0x30
const val HCE_GREETING = "DIAMOND-ETH-HCE/1"
const val HCE_CHUNK_SIZE = 220
const val MAX_OUTGOING_CHARS = 1_900
/**
 * 10 * 60 * 1_000 = 600,000 ms, which is ten minutes; the L suffix makes the whole product a Long.
 */
const val PAYMENT_REQUEST_TTL_MS = 10 * 60 * 1_000L
/**
 * Chain ID 1 is Ethereum mainnet.
 */
const val ETHEREUM_CHAIN_ID = 1L
/**
 * 21,000 is the fixed gas cost of a plain ETH transfer with no call data, held as a BigInteger
 * like the wei amounts in this file.
 */
val ETH_TRANSFER_GAS_LIMIT: BigInteger = BigInteger.valueOf(21_000L)

/**
 * The clear functions at the end of the file remove the keys below in groups; KEY_WALLET_ADDRESS,
 * the two seed keys, KEY_TX_HISTORY and the two KEY_COMPLETED_RECEIVE keys are not removed by any
 * of them.
 */
const val KEY_WALLET_ADDRESS = "wallet_address"
const val KEY_SEED_CIPHERTEXT = "wallet_seed_ciphertext"
const val KEY_SEED_IV = "wallet_seed_iv"
const val KEY_OUTGOING = "outgoing_payment_request"
const val KEY_PENDING_SEND_SESSION = "pending_send_session"
const val KEY_PENDING_SEND_AMOUNT_WEI = "pending_send_amount_wei"
const val KEY_PENDING_SEND_AMOUNT_USD_CENTS = "pending_send_amount_usd_cents"
const val KEY_PENDING_SEND_PRICE_MICROS = "pending_send_price_micros"
const val KEY_PENDING_SERVICE_FEE_WEI = "pending_service_fee_wei"
const val KEY_PENDING_BASE_FEE_WEI = "pending_base_fee_wei"
const val KEY_PENDING_PRIORITY_FEE_WEI = "pending_priority_fee_wei"
const val KEY_PENDING_MAX_FEE_WEI = "pending_max_fee_wei"
const val KEY_PENDING_FEE_QUOTE_TS = "pending_fee_quote_ts"
const val KEY_PENDING_EXPORT_ADDRESS = "pending_export_address"
const val KEY_PENDING_EXPORT_AMOUNT_WEI = "pending_export_amount_wei"
const val KEY_PENDING_EXPORT_SERVICE_FEE_WEI = "pending_export_service_fee_wei"
const val KEY_PENDING_EXPORT_BASE_FEE_WEI = "pending_export_base_fee_wei"
const val KEY_PENDING_EXPORT_PRIORITY_FEE_WEI = "pending_export_priority_fee_wei"
const val KEY_PENDING_EXPORT_MAX_FEE_WEI = "pending_export_max_fee_wei"
const val KEY_PENDING_EXPORT_QUOTE_TS = "pending_export_quote_ts"
const val KEY_PENDING_TRUST_ADDRESS = "pending_trust_address"
const val KEY_PENDING_TRUST_USDC_AMOUNT = "pending_trust_usdc_amount"
const val KEY_PENDING_TRUST_AMOUNT_WEI = "pending_trust_amount_wei"
const val KEY_PENDING_TRUST_AMOUNT_USD_CENTS = "pending_trust_amount_usd_cents"
const val KEY_PENDING_TRUST_SERVICE_FEE_WEI = "pending_trust_service_fee_wei"
const val KEY_PENDING_TRUST_BASE_FEE_WEI = "pending_trust_base_fee_wei"
const val KEY_PENDING_TRUST_PRIORITY_FEE_WEI = "pending_trust_priority_fee_wei"
const val KEY_PENDING_TRUST_MAX_FEE_WEI = "pending_trust_max_fee_wei"
const val KEY_PENDING_TRUST_PRICE_MICROS = "pending_trust_price_micros"
const val KEY_PENDING_TRUST_SOURCE_URI = "pending_trust_source_uri"
const val KEY_PENDING_TRUST_QUOTE_TS = "pending_trust_quote_ts"
const val KEY_SIGNED_PAYMENT_SESSION = "signed_payment_session"
const val KEY_SIGNED_PAYMENT_ORIGIN = "signed_payment_origin"
const val KEY_SIGNED_PAYMENT_AMOUNT_WEI = "signed_payment_amount_wei"
const val KEY_SIGNED_PAYMENT_AMOUNT_USD_CENTS = "signed_payment_amount_usd_cents"
const val KEY_SIGNED_SERVICE_AMOUNT_WEI = "signed_service_amount_wei"
const val KEY_SIGNED_PAYMENT_RECEIVER = "signed_payment_receiver"
const val KEY_SIGNED_PAYMENT_RAW = "signed_payment_raw"
const val KEY_SIGNED_PAYMENT_HASH = "signed_payment_hash"
const val KEY_SIGNED_SERVICE_RAW = "signed_service_raw"
const val KEY_SIGNED_SERVICE_HASH = "signed_service_hash"
const val KEY_SIGNED_PAYMENT_ACCEPTED = "signed_payment_accepted"
const val KEY_SIGNED_SERVICE_ACCEPTED = "signed_service_accepted"
const val KEY_SIGNED_RECEIPT_READY = "signed_receipt_ready"
const val KEY_SIGNED_PAYMENT_TS = "signed_payment_ts"
const val KEY_PENDING_RECEIVE_SESSION = "pending_receive_session"
const val KEY_PENDING_RECEIVE_AMOUNT_WEI = "pending_receive_amount_wei"
const val KEY_PENDING_RECEIVE_PAYLOAD = "pending_receive_payload"
const val KEY_PENDING_RECEIVE_TS = "pending_receive_ts"
const val KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD = "pending_receive_receipt_payload"
const val KEY_COMPLETED_RECEIVE_SESSION = "completed_receive_session"
const val KEY_COMPLETED_RECEIVE_PAYMENT_TX = "completed_receive_payment_tx"
const val KEY_ACK_SESSION = "ack_session_id"
const val KEY_ACK_AMOUNT_WEI = "ack_amount_wei"
const val KEY_ACK_RECEIVER = "ack_receiver_address"
const val KEY_ACK_TS = "ack_ts"
const val KEY_TX_HISTORY = "transaction_history"
const val KEY_RECEIPT_SESSION = "receipt_session_id"
const val KEY_RECEIPT_AMOUNT_WEI = "receipt_amount_wei"
const val KEY_RECEIPT_RECEIVER = "receipt_receiver_address"
const val KEY_RECEIPT_PAYMENT_TX = "receipt_payment_tx"
const val KEY_RECEIPT_SERVICE_TX = "receipt_service_tx"
const val KEY_RECEIPT_TS = "receipt_ts"

/**
 * Each prefix is the first pipe-separated field of its payload and is compared by exact equality,
 * so DWETHA1 and DWETHR1 are never taken for DWETH1 even though they share its opening letters.
 */
const val PAYMENT_REQUEST_PREFIX = "DWETH1"
const val PAYMENT_ACK_PREFIX = "DWETHA1"
const val PAYMENT_RECEIPT_PREFIX = "DWETHR1"

/**
 * clearTrustSettlementState removes the stored signed-payment origin without checking which of
 * these two values it holds.
 */
const val SIGNED_PAYMENT_ORIGIN_NFC = "nfc"
const val SIGNED_PAYMENT_ORIGIN_TRUST = "trust"

/**
 * Returns "" both when no address is stored and when the stored value fails the address pattern; a
 * stored "0x123" therefore yields "", so callers only ever see a well-formed address or an empty
 * string.
 */
fun walletAddress(prefs: SharedPreferences): String =
    prefs.getString(KEY_WALLET_ADDRESS, "").orEmpty().takeIf { isEthereumAddress(it) }.orEmpty()

/**
 * matches() must cover the whole string, so an ID has 8 to 64 characters of uppercase letters,
 * digits and hyphens only; because "|" is excluded, an ID can never add a field to a
 * pipe-delimited payload.
 */
private val sessionPattern = Regex("[A-Z0-9-]{8,64}")
/**
 * Hex digits of either case are accepted, so lowercase and mixed-case addresses both pass,
 * provided there are exactly 40 of them after 0x.
 */
private val ethAddressPattern = Regex("0x[0-9a-fA-F]{40}")
private val txHashPattern = Regex("0x[0-9a-fA-F]{64}")

/**
 * Blank or missing outgoing requests leave storage untouched; only a non-blank value that
 * parsePaymentRequest rejects triggers the wipe.
 */
fun initializeDiamondStorage(prefs: SharedPreferences) {
    val outgoing = prefs.getString(KEY_OUTGOING, "").orEmpty()
    if (outgoing.isNotBlank() && parsePaymentRequest(outgoing) == null) {
        // commit() writes synchronously, so the cleared state is on disk before this function
        // returns, unlike apply().
        clearTransferState(prefs.edit()).commit()
    }
}

/**
 * 499 cents is $4.99.
 */
const val SERVICE_FEE_USD_CENTS = 499L
const val SERVICE_FEE_ADDRESS = "0x838886dB9c2048BC96afa3F042Fd05eb6176e29E"

/**
 * A null input becomes "", which fails the pattern, so null is always false; the same holds for
 * the two checks below.
 */
fun isEthereumAddress(value: String?): Boolean = ethAddressPattern.matches(value ?: "")

fun isTransactionHash(value: String?): Boolean = txHashPattern.matches(value ?: "")

fun isDiamondSessionId(value: String?): Boolean = sessionPattern.matches(value ?: "")

/**
 * Seven fields in this order: prefix, session, wei amount, USD cents, sender address,
 * usdMicrosPerEth, timestamp; parsePaymentRequest reads them back by index.
 */
fun encodePaymentRequest(request: DiamondPaymentRequest): String =
    listOf(
        PAYMENT_REQUEST_PREFIX,
        request.sessionId,
        request.amountWei.toString(),
        request.amountUsdCents.toString(),
        request.senderAddress,
        request.usdMicrosPerEth.toString(),
        request.timestamp.toString(),
    ).joinToString("|")

fun parsePaymentRequest(payload: String): DiamondPaymentRequest? {
    // Kotlin's split(String) treats "|" literally rather than as a regex; trim only strips outer
    // whitespace, so a space inside a numeric field makes that field fail to parse.
    val parts = payload.trim().split("|")
    // A valid payload has six pipes and so seven parts; an empty string splits into one part and a
    // trailing pipe gives eight, and both return null.
    if (parts.size != 7 || parts[0] != PAYMENT_REQUEST_PREFIX) return null
    val amountWei = parts[2].toBigIntegerOrNull() ?: return null
    val amountUsdCents = parts[3].toLongOrNull() ?: return null
    val usdMicrosPerEth = parts[5].toLongOrNull() ?: return null
    val timestamp = parts[6].toLongOrNull() ?: return null
    // Numbers are converted first and then range-checked, so "abc" and "0" in the USD cents field
    // both end in null, one at conversion and one here.
    if (
        !isDiamondSessionId(parts[1]) ||
        amountWei <= BigInteger.ZERO ||
        amountUsdCents <= 0 ||
        !isEthereumAddress(parts[4]) ||
        usdMicrosPerEth <= 0 ||
        timestamp <= 0
    ) return null
    return DiamondPaymentRequest(
        parts[1],
        amountWei,
        amountUsdCents,
        parts[4],
        usdMicrosPerEth,
        timestamp,
    )
}

/**
 * Five fields: prefix, session, wei amount, receiver address, timestamp, read back by index in
 * parsePaymentAck.
 */
fun encodePaymentAck(ack: DiamondPaymentAck): String =
    listOf(
        PAYMENT_ACK_PREFIX,
        ack.sessionId,
        ack.amountWei.toString(),
        ack.receiverAddress,
        ack.timestamp.toString(),
    ).joinToString("|")

fun parsePaymentAck(payload: String): DiamondPaymentAck? {
    val parts = payload.trim().split("|")
    // Only the two numeric fields are converted; the session and receiver fields stay as strings
    // after passing their patterns.
    if (parts.size != 5 || parts[0] != PAYMENT_ACK_PREFIX) return null
    val amountWei = parts[2].toBigIntegerOrNull() ?: return null
    val timestamp = parts[4].toLongOrNull() ?: return null
    if (
        !isDiamondSessionId(parts[1]) ||
        amountWei <= BigInteger.ZERO ||
        !isEthereumAddress(parts[3]) ||
        timestamp <= 0
    ) return null
    return DiamondPaymentAck(parts[1], amountWei, parts[3], timestamp)
}

/**
 * Seven fields: prefix, session, wei amount, receiver, payment tx hash, service tx hash,
 * timestamp.
 */
fun encodePaymentReceipt(receipt: DiamondPaymentReceipt): String =
    listOf(
        PAYMENT_RECEIPT_PREFIX,
        receipt.sessionId,
        receipt.amountWei.toString(),
        receipt.receiverAddress,
        receipt.paymentTxHash,
        receipt.serviceTxHash,
        receipt.timestamp.toString(),
    ).joinToString("|")

fun parsePaymentReceipt(payload: String): DiamondPaymentReceipt? {
    val parts = payload.trim().split("|")
    if (parts.size != 7 || parts[0] != PAYMENT_RECEIPT_PREFIX) return null
    val amountWei = parts[2].toBigIntegerOrNull() ?: return null
    val timestamp = parts[6].toLongOrNull() ?: return null
    // Both hashes must be 0x followed by exactly 64 hex digits, so a receipt missing either
    // transaction hash is rejected as a whole.
    if (
        !isDiamondSessionId(parts[1]) ||
        amountWei <= BigInteger.ZERO ||
        !isEthereumAddress(parts[3]) ||
        !isTransactionHash(parts[4]) ||
        !isTransactionHash(parts[5]) ||
        timestamp <= 0
    ) return null
    return DiamondPaymentReceipt(
        parts[1],
        amountWei,
        parts[3],
        parts[4],
        parts[5],
        timestamp,
    )
}

/**
 * Compares only session, amount and receiver; timestamps, the request's sender and the tx hashes
 * are not checked. Amounts compare by BigInteger value, so "1000" and "01000" in the payloads
 * match, while the receiver compare ignores hex case.
 */
fun matchesIncomingReceipt(
    request: DiamondPaymentRequest,
    receipt: DiamondPaymentReceipt,
    ownAddress: String,
): Boolean =
    request.sessionId == receipt.sessionId &&
        request.amountWei == receipt.amountWei &&
        receipt.receiverAddress.equals(ownAddress, ignoreCase = true)

/**
 * Removes the five pending-receive keys but leaves the KEY_COMPLETED_RECEIVE keys, so a finished
 * receive is still recorded after this runs.
 */
fun clearPendingReceiveState(editor: SharedPreferences.Editor): SharedPreferences.Editor =
    editor.remove(KEY_PENDING_RECEIVE_SESSION)
        .remove(KEY_PENDING_RECEIVE_AMOUNT_WEI)
        .remove(KEY_PENDING_RECEIVE_PAYLOAD)
        .remove(KEY_PENDING_RECEIVE_TS)
        .remove(KEY_PENDING_RECEIVE_RECEIPT_PAYLOAD)

/**
 * Removes every send, signed, export, trust, ack and receipt key, then passes the same editor to
 * clearPendingReceiveState; removing a key that is not set is a no-op, so this is safe to call
 * with any partial state stored.
 */
fun clearTransferState(editor: SharedPreferences.Editor): SharedPreferences.Editor =
    clearPendingReceiveState(
        editor.remove(KEY_OUTGOING)
            .remove(KEY_PENDING_SEND_SESSION)
            .remove(KEY_PENDING_SEND_AMOUNT_WEI)
            .remove(KEY_PENDING_SEND_AMOUNT_USD_CENTS)
            .remove(KEY_PENDING_SEND_PRICE_MICROS)
            .remove(KEY_PENDING_SERVICE_FEE_WEI)
            .remove(KEY_PENDING_BASE_FEE_WEI)
            .remove(KEY_PENDING_PRIORITY_FEE_WEI)
            .remove(KEY_PENDING_MAX_FEE_WEI)
            .remove(KEY_PENDING_FEE_QUOTE_TS)
            .remove(KEY_SIGNED_PAYMENT_SESSION)
            .remove(KEY_SIGNED_PAYMENT_ORIGIN)
            .remove(KEY_SIGNED_PAYMENT_AMOUNT_WEI)
            .remove(KEY_SIGNED_PAYMENT_AMOUNT_USD_CENTS)
            .remove(KEY_SIGNED_SERVICE_AMOUNT_WEI)
            .remove(KEY_SIGNED_PAYMENT_RECEIVER)
            .remove(KEY_SIGNED_PAYMENT_RAW)
            .remove(KEY_SIGNED_PAYMENT_HASH)
            .remove(KEY_SIGNED_SERVICE_RAW)
            .remove(KEY_SIGNED_SERVICE_HASH)
            .remove(KEY_SIGNED_PAYMENT_ACCEPTED)
            .remove(KEY_SIGNED_SERVICE_ACCEPTED)
            .remove(KEY_SIGNED_RECEIPT_READY)
            .remove(KEY_SIGNED_PAYMENT_TS)
            .remove(KEY_PENDING_EXPORT_ADDRESS)
            .remove(KEY_PENDING_EXPORT_AMOUNT_WEI)
            .remove(KEY_PENDING_EXPORT_SERVICE_FEE_WEI)
            .remove(KEY_PENDING_EXPORT_BASE_FEE_WEI)
            .remove(KEY_PENDING_EXPORT_PRIORITY_FEE_WEI)
            .remove(KEY_PENDING_EXPORT_MAX_FEE_WEI)
            .remove(KEY_PENDING_EXPORT_QUOTE_TS)
            .remove(KEY_PENDING_TRUST_ADDRESS)
            .remove(KEY_PENDING_TRUST_USDC_AMOUNT)
            .remove(KEY_PENDING_TRUST_AMOUNT_WEI)
            .remove(KEY_PENDING_TRUST_AMOUNT_USD_CENTS)
            .remove(KEY_PENDING_TRUST_SERVICE_FEE_WEI)
            .remove(KEY_PENDING_TRUST_BASE_FEE_WEI)
            .remove(KEY_PENDING_TRUST_PRIORITY_FEE_WEI)
            .remove(KEY_PENDING_TRUST_MAX_FEE_WEI)
            .remove(KEY_PENDING_TRUST_PRICE_MICROS)
            .remove(KEY_PENDING_TRUST_SOURCE_URI)
            .remove(KEY_PENDING_TRUST_QUOTE_TS)
            .remove(KEY_ACK_SESSION)
            .remove(KEY_ACK_AMOUNT_WEI)
            .remove(KEY_ACK_RECEIVER)
            .remove(KEY_ACK_TS)
            .remove(KEY_RECEIPT_SESSION)
            .remove(KEY_RECEIPT_AMOUNT_WEI)
            .remove(KEY_RECEIPT_RECEIVER)
            .remove(KEY_RECEIPT_PAYMENT_TX)
            .remove(KEY_RECEIPT_SERVICE_TX)
            .remove(KEY_RECEIPT_TS)
    )

/**
 * Narrower than clearTransferState: drops the outgoing request, its fee quote and any ack, but
 * keeps signed payments, receipts, export, trust and receive state.
 */
fun clearPendingSendRequest(editor: SharedPreferences.Editor): SharedPreferences.Editor =
    editor.remove(KEY_OUTGOING)
        .remove(KEY_PENDING_SEND_SESSION)
        .remove(KEY_PENDING_SEND_AMOUNT_WEI)
        .remove(KEY_PENDING_SEND_AMOUNT_USD_CENTS)
        .remove(KEY_PENDING_SEND_PRICE_MICROS)
        .remove(KEY_PENDING_SERVICE_FEE_WEI)
        .remove(KEY_PENDING_BASE_FEE_WEI)
        .remove(KEY_PENDING_PRIORITY_FEE_WEI)
        .remove(KEY_PENDING_MAX_FEE_WEI)
        .remove(KEY_PENDING_FEE_QUOTE_TS)
        .remove(KEY_ACK_SESSION)
        .remove(KEY_ACK_AMOUNT_WEI)
        .remove(KEY_ACK_RECEIVER)
        .remove(KEY_ACK_TS)

/**
 * Removes all signed-payment keys together with the pending-trust keys, so a signed payment whose
 * origin is nfc is cleared too, while the send, export, ack, receipt and receive keys remain.
 */
fun clearTrustSettlementState(editor: SharedPreferences.Editor): SharedPreferences.Editor =
    editor.remove(KEY_SIGNED_PAYMENT_SESSION)
        .remove(KEY_SIGNED_PAYMENT_ORIGIN)
        .remove(KEY_SIGNED_PAYMENT_AMOUNT_WEI)
        .remove(KEY_SIGNED_PAYMENT_AMOUNT_USD_CENTS)
        .remove(KEY_SIGNED_SERVICE_AMOUNT_WEI)
        .remove(KEY_SIGNED_PAYMENT_RECEIVER)
        .remove(KEY_SIGNED_PAYMENT_RAW)
        .remove(KEY_SIGNED_PAYMENT_HASH)
        .remove(KEY_SIGNED_SERVICE_RAW)
        .remove(KEY_SIGNED_SERVICE_HASH)
        .remove(KEY_SIGNED_PAYMENT_ACCEPTED)
        .remove(KEY_SIGNED_SERVICE_ACCEPTED)
        .remove(KEY_SIGNED_RECEIPT_READY)
        .remove(KEY_SIGNED_PAYMENT_TS)
        .remove(KEY_PENDING_TRUST_ADDRESS)
        .remove(KEY_PENDING_TRUST_USDC_AMOUNT)
        .remove(KEY_PENDING_TRUST_AMOUNT_WEI)
        .remove(KEY_PENDING_TRUST_AMOUNT_USD_CENTS)
        .remove(KEY_PENDING_TRUST_SERVICE_FEE_WEI)
        .remove(KEY_PENDING_TRUST_BASE_FEE_WEI)
        .remove(KEY_PENDING_TRUST_PRIORITY_FEE_WEI)
        .remove(KEY_PENDING_TRUST_MAX_FEE_WEI)
        .remove(KEY_PENDING_TRUST_PRICE_MICROS)
        .remove(KEY_PENDING_TRUST_SOURCE_URI)
        .remove(KEY_PENDING_TRUST_QUOTE_TS)

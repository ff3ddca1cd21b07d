/*
 * Answers NFC reader commands while this phone emulates a card, so another phone running the
 * wallet can read its payment data and write back an acknowledgement. A SELECT of the wallet AID
 * returns the greeting. GET_PAYLOAD commands page out the outgoing payment request or, when none
 * parses, the stored receipt. ACK_SEND stores the receiver's acknowledgement in shared
 * preferences, where the activity picks it up. Every reply ends in 9000 or 6F00, and any exception
 * becomes 6F00.
 */
package com.dorvotor.diamondwallet

import android.content.SharedPreferences
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import java.util.Locale
import kotlin.math.min

class DiamondHceService : HostApduService() {
    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
        if (commandApdu == null) return FAIL
        return try {
            // Storage is initialized on every command before anything is read, so the service
            // works even if the activity has not run in this process.
            val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
            initializeDiamondStorage(prefs)

            when {
                isSelectAid(commandApdu) -> HCE_GREETING.toByteArray(Charsets.UTF_8) + OK
                // INS is byte 1. A GET_PAYLOAD needs the full five-byte header because P1, byte 2,
                // carries the chunk index.
                commandApdu.size >= 5 && commandApdu[1].toInt() and 0xff == INS_GET_PAYLOAD -> payloadChunk(commandApdu, prefs)
                // An ACK_SEND needs at least one data byte after the header; recordAck then checks
                // the declared length against the real size.
                commandApdu.size >= 6 && commandApdu[1].toInt() and 0xff == INS_ACK_SEND -> if (recordAck(commandApdu, prefs)) OK else FAIL
                else -> FAIL
            }
        } catch (e: Exception) {
            FAIL
        }
    }

    /**
     * Nothing is held between commands; all state lives in shared preferences.
     */
    override fun onDeactivated(reason: Int) = Unit

    private fun payloadChunk(command: ByteArray, prefs: SharedPreferences): ByteArray {
        val outgoingRequest = prefs.getString(KEY_OUTGOING, "").orEmpty()
        // The request has priority: the receipt is served only when no outgoing request parses.
        val payload = if (parsePaymentRequest(outgoingRequest) != null) {
            outgoingRequest
        } else {
            receiptPayload(prefs)
        }
        val bytes = payload.toByteArray(Charsets.UTF_8)
        // P1 holds the chunk index.
        val start = (command[2].toInt() and 0xff) * HCE_CHUNK_SIZE
        // An index past the end answers a bare 9000 with no data, which ends the reader's loop.
        // With chunk size N, a payload of 2N+10 bytes gives two full chunks, a ten-byte third
        // chunk and an empty fourth.
        if (start >= bytes.size) return OK
        return bytes.copyOfRange(start, min(start + HCE_CHUNK_SIZE, bytes.size)) + OK
    }

    // The receipt carries both hashes: the payment and the service-fee transfer.
    private fun receiptPayload(prefs: SharedPreferences): String {
        // A missing or non-numeric amount makes toBigInteger throw, so the payload becomes empty
        // instead of a broken receipt.
        val receipt = runCatching {
            DiamondPaymentReceipt(
                sessionId = prefs.getString(KEY_RECEIPT_SESSION, "").orEmpty(),
                amountWei = prefs.getString(KEY_RECEIPT_AMOUNT_WEI, "").orEmpty().toBigInteger(),
                receiverAddress = prefs.getString(KEY_RECEIPT_RECEIVER, "").orEmpty(),
                paymentTxHash = prefs.getString(KEY_RECEIPT_PAYMENT_TX, "").orEmpty(),
                serviceTxHash = prefs.getString(KEY_RECEIPT_SERVICE_TX, "").orEmpty(),
                timestamp = prefs.getLong(KEY_RECEIPT_TS, 0L),
            )
        }.getOrNull() ?: return ""
        // Only an encoding that parsePaymentReceipt accepts is served; otherwise the payload is
        // empty.
        return encodePaymentReceipt(receipt).takeIf { parsePaymentReceipt(it) != null }.orEmpty()
    }

    private fun recordAck(command: ByteArray, prefs: SharedPreferences): Boolean {
        // Byte 4 is Lc. The data must be non-empty and fully present: an Lc of 0x40 needs at least
        // 69 bytes.
        val length = command[4].toInt() and 0xff
        if (length <= 0 || command.size < 5 + length) return false
        val ack = parsePaymentAck(command.copyOfRange(5, 5 + length).toString(Charsets.UTF_8)) ?: return false
        val request = parsePaymentRequest(prefs.getString(KEY_OUTGOING, "").orEmpty()) ?: return false
        // Ack must match the pending request, come from another address and be at most ten minutes old
        if (request.sessionId != ack.sessionId ||
            request.amountWei != ack.amountWei ||
            request.senderAddress.equals(ack.receiverAddress, ignoreCase = true) ||
            Math.abs(System.currentTimeMillis() - ack.timestamp) > PAYMENT_REQUEST_TTL_MS
        ) {
            return false
        }
        // commit writes synchronously and its result becomes the status word, so a failed save
        // answers 6F00 and the reading phone reports a failure.
        return prefs.edit()
            .putString(KEY_ACK_SESSION, ack.sessionId)
            .putString(KEY_ACK_AMOUNT_WEI, ack.amountWei.toString())
            .putString(KEY_ACK_RECEIVER, ack.receiverAddress)
            .putLong(KEY_ACK_TS, ack.timestamp)
            .commit()
    }

    private fun isSelectAid(command: ByteArray): Boolean {
        // SELECT by name: CLA 0x00, INS 0xA4, P1 0x04
        if (command.size < 6 ||
            command[0].toInt() != 0x00 ||
            command[1].toInt() and 0xff != 0xA4 ||
            command[2].toInt() and 0xff != 0x04
        ) return false
        // Lc gives the AID length; a command shorter than it claims is rejected rather than read
        // past its end.
        val aidLength = command[4].toInt() and 0xff
        if (command.size < 5 + aidLength) return false
        // Each byte becomes two uppercase hex digits, so the comparison with AID_HEX does not
        // depend on letter case.
        val aid = command.copyOfRange(5, 5 + aidLength).joinToString("") { "%02X".format(it) }
        return aid.uppercase(Locale.US) == AID_HEX
    }

    private companion object {
        /**
         * 9000 is the success status word; 6F00 is the single answer for every rejected or failed
         * command.
         */
        val OK = byteArrayOf(0x90.toByte(), 0x00)
        val FAIL = byteArrayOf(0x6f.toByte(), 0x00)
    }
}

/*
 * Answers NFC reader commands while the phone emulates a card. A SELECT for the expected AID gets
 * a greeting. INS 0x20 commands pull a stored payload in fixed-size chunks, and INS 0x30 commands
 * hand in a payment acknowledgement. Each command first opens the private preferences and runs the
 * storage initializer on them; the handlers then read the pending outgoing request, the receipt
 * fields and the last ack from those preferences. Responses end in the OK or FAIL status words
 * declared below, and any exception becomes FAIL.
 */
package com.dorvotor.bishikiwallet

import android.content.SharedPreferences
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import java.util.Locale
import kotlin.math.min

class BishikiHceService : HostApduService() {
    override fun processCommandApdu(commandApdu: ByteArray?, extras: Bundle?): ByteArray {
        if (commandApdu == null) return FAIL
        return try {
            val prefs = getSharedPreferences(PREFS, MODE_PRIVATE)
            initializeBishikiStorage(prefs)

            // INS 0x20 reads a payload chunk, INS 0x30 delivers a payment ack
            when {
                isSelectAid(commandApdu) -> HCE_GREETING.toByteArray(Charsets.UTF_8) + OK
                // Masking with 0xff compares the instruction byte as an unsigned value from 0 to
                // 255, and the size check makes sure the header bytes that payloadChunk reads are
                // present.
                commandApdu.size >= 5 && commandApdu[1].toInt() and 0xff == INS_GET_PAYLOAD -> payloadChunk(commandApdu, prefs)
                // At least 6 bytes means there is one data byte after the length byte; recordAck's
                // boolean result becomes OK or FAIL.
                commandApdu.size >= 6 && commandApdu[1].toInt() and 0xff == INS_ACK_SEND -> if (recordAck(commandApdu, prefs)) OK else FAIL
                else -> FAIL
            }
        } catch (e: Exception) {
            FAIL
        }
    }

    override fun onDeactivated(reason: Int) = Unit

    private fun payloadChunk(command: ByteArray, prefs: SharedPreferences): ByteArray {
        val outgoingRequest = prefs.getString(KEY_OUTGOING, "").orEmpty()
        // A pending request that still parses takes precedence; otherwise the reader receives the
        // receipt.
        val payload = if (parsePaymentRequest(outgoingRequest) != null) {
            outgoingRequest
        } else {
            receiptPayload(prefs)
        }
        val bytes = payload.toByteArray(Charsets.UTF_8)
        // P1 holds the chunk index; chunks are 220 bytes long
        val chunkIndex = command[2].toInt() and 0xff
        val start = chunkIndex * HCE_CHUNK_SIZE
        // Example: a 500-byte payload gives 220 bytes for index 0 and for index 1, 60 bytes for
        // index 2 (bytes 440 to 500), and a bare OK with no data for index 3 or higher.
        if (start >= bytes.size) return OK
        val end = min(start + HCE_CHUNK_SIZE, bytes.size)
        return bytes.copyOfRange(start, end) + OK
    }

    private fun receiptPayload(prefs: SharedPreferences): String {
        val receipt = BishikiPaymentReceipt(
            sessionId = prefs.getString(KEY_RECEIPT_SESSION, "").orEmpty(),
            amountSats = prefs.getLong(KEY_RECEIPT_AMOUNT_SATS, 0L),
            receiverAddress = prefs.getString(KEY_RECEIPT_RECEIVER, "").orEmpty(),
            transactionId = prefs.getString(KEY_RECEIPT_PAYMENT_TX, "").orEmpty(),
            timestamp = prefs.getLong(KEY_RECEIPT_TS, 0L),
        )
        // If encoding throws or its output does not parse back, an empty string is served, so
        // every chunk request returns only OK.
        return runCatching { encodePaymentReceipt(receipt) }
            .getOrDefault("")
            .takeIf { parsePaymentReceipt(it) != null }
            .orEmpty()
    }

    private fun recordAck(command: ByteArray, prefs: SharedPreferences): Boolean {
        val length = command[4].toInt() and 0xff
        // The length byte is read as unsigned, so up to 255 payload bytes are taken, and any bytes
        // after them are ignored.
        if (length <= 0 || command.size < 5 + length) return false
        val payload = command.copyOfRange(5, 5 + length)
            .toString(Charsets.UTF_8)
        val ack = parsePaymentAck(payload) ?: return false
        val outgoingRequest = prefs.getString(KEY_OUTGOING, "").orEmpty()
        val request = parsePaymentRequest(outgoingRequest) ?: return false
        // Ack must match the pending request, come from another address and be at most ten minutes old
        if (request.sessionId != ack.sessionId ||
            request.amountSats != ack.amountSats ||
            request.senderAddress == ack.receiverAddress ||
            Math.abs(System.currentTimeMillis() - ack.timestamp) > PAYMENT_REQUEST_TTL_MS
        ) {
            return false
        }
        val oldSessionId = prefs.getString(KEY_ACK_SESSION, "").orEmpty()
        val oldAmountSats = prefs.getLong(KEY_ACK_AMOUNT_SATS, 0L)
        val oldReceiverAddress = prefs.getString(KEY_ACK_RECEIVER, "").orEmpty()
        // A repeat of the already stored ack returns true without writing again, so a resent ack
        // still gets OK; the timestamp is not compared.
        if (oldSessionId == ack.sessionId && oldAmountSats == ack.amountSats && oldReceiverAddress == ack.receiverAddress) {
            return true
        }
        // commit writes synchronously, and its boolean decides between OK and FAIL.
        return prefs.edit()
            .putString(KEY_ACK_SESSION, ack.sessionId)
            .putLong(KEY_ACK_AMOUNT_SATS, ack.amountSats)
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
        val aidLength = command[4].toInt() and 0xff
        if (command.size < 5 + aidLength) return false
        // Each AID byte is rendered as two uppercase hex digits and then compared with AID_HEX.
        val aid = command.copyOfRange(5, 5 + aidLength)
            .joinToString("") { "%02X".format(it) }
        return aid.uppercase(Locale.US) == AID_HEX
    }
}

/**
 * Status word 90 00, appended to every successful response.
 */
internal val OK = byteArrayOf(0x90.toByte(), 0x00)

/**
 * Status word 6F 00, returned alone for unknown, malformed or rejected commands and for caught
 * exceptions.
 */
internal val FAIL = byteArrayOf(0x6f.toByte(), 0x00)

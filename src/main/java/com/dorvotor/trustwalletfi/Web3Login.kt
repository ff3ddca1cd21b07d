/*
 * Builds Sign-In with Ethereum style text messages from a Web3LoginRequest, and hands
 * WalletConnect URIs to Trust Wallet through a view intent. The request's defaults call
 * generateNonce and isoNow, so a request that uses them passes buildSiweMessage's nonce check.
 * isStructurallyValidResult checks only the shape of a returned result, not the signature's
 * cryptographic validity.
 */
package com.dorvotor.trustwalletfi

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object Web3Login {
    /**
     * A single generator is shared by every generateNonce call.
     */
    private val secureRandom = SecureRandom()

    fun buildSiweMessage(request: Web3LoginRequest): String {
        require(TrustWalletDeepLinkParser.isEvmAddress(request.address)) {
            "address must be a canonical EVM 0x address"
        }
        require(request.domain.isNotBlank()) { "domain is required" }
        require(request.uri.isNotBlank()) { "uri is required" }
        // The default generateNonce output is 32 hex characters, which clears this minimum.
        require(request.nonce.length >= 8) { "nonce must be at least 8 characters" }

        // The blank lines split the header, the statement and the field block. Optional fields are
        // added only when non-null and always in this order. The Resources block appears only for
        // a non-empty list.
        return buildList {
            add("${request.domain} wants you to sign in with your Ethereum account:")
            add(request.address)
            add("")
            add(request.statement)
            add("")
            add("URI: ${request.uri}")
            add("Version: 1")
            add("Chain ID: ${request.chainId}")
            add("Nonce: ${request.nonce}")
            add("Issued At: ${request.issuedAt}")
            request.expirationTime?.let { add("Expiration Time: $it") }
            request.notBefore?.let { add("Not Before: $it") }
            request.requestId?.let { add("Request ID: $it") }
            if (request.resources.isNotEmpty()) {
                add("Resources:")
                request.resources.forEach { add("- $it") }
            }
        }.joinToString("\n")
    }

    fun generateNonce(byteCount: Int = 16): String {
        val bytes = ByteArray(byteCount)
        secureRandom.nextBytes(bytes)
        // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned, so 16
        // bytes give 32 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    fun isoNow(): String {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe. The
        // literal Z is only correct because the zone is set to UTC below.
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
        format.timeZone = TimeZone.getTimeZone("UTC")
        return format.format(Date())
    }

    fun buildTrustWalletWalletConnectUri(
        walletConnectUri: String,
        useHttpsLink: Boolean = true
    ): Uri {
        // Encoding the whole WalletConnect URI keeps its own ?, & and = from being read as
        // parameters of the outer link.
        val encoded = Uri.encode(walletConnectUri)
        val raw = if (useHttpsLink) {
            "https://link.trustwallet.com/wc?uri=$encoded"
        } else {
            "trust://wc?uri=$encoded"
        }
        return Uri.parse(raw)
    }

    fun openTrustWalletWalletConnect(
        context: Context,
        walletConnectUri: String,
        useHttpsLink: Boolean = true
    ) {
        val uri = buildTrustWalletWalletConnectUri(walletConnectUri, useHttpsLink)
        context.startActivity(Intent(Intent.ACTION_VIEW, uri).apply {
            addCategory(Intent.CATEGORY_BROWSABLE)
        })
    }

    fun isStructurallyValidResult(result: Web3LoginResult): Boolean {
        // The length check requires at least 130 characters after "0x", which at two hex digits
        // per byte is 65 bytes.
        return TrustWalletDeepLinkParser.isEvmAddress(result.address) &&
            result.message.contains(result.address, ignoreCase = true) &&
            result.signature.startsWith("0x") &&
            result.signature.length >= 132
    }
}

/*
 * Produces signed device proofs from an EC key held in AndroidKeyStore. ensureKey creates the key
 * on first use, with an attestation challenge persisted in preferences, and both information and
 * createProof then read the key back by alias. createProof signs a JSON payload binding the nonce,
 * request context, app signing certificate hash and a two-minute expiry, then attaches the
 * attestation certificate chain and the key description from information. The key is bound to user
 * authentication, so signing works only within 30 seconds after the user authenticates.
 */
package com.dorvotor.gtavi.ps5wallet

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyInfo
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class DeviceValidationManager(private val context: Context) {
    /**
     * Holds the attestation challenge and installation id, kept apart from the wallet-chain
     * preferences.
     */
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Describes the key without signing, so no user authentication is needed. keyId is the SHA-256
     * hex of the encoded public key and stays stable while the alias keeps the same key.
     */
    fun information(): JSONObject {
        val keyStore = keyStore()
        ensureKey(keyStore)
        val privateKey = keyStore.getKey(KEY_ALIAS, null) as PrivateKey
        val certificate = keyStore.getCertificate(KEY_ALIAS)
        // KeyInfo is only available through a KeyFactory from the keystore provider for the key's
        // own algorithm.
        val keyInfo = KeyFactory.getInstance(privateKey.algorithm, ANDROID_KEYSTORE)
            .getKeySpec(privateKey, KeyInfo::class.java)
        val publicKey = certificate.publicKey.encoded
        return JSONObject()
            .put("format", PROOF_FORMAT)
            .put("keyId", sha256Hex(publicKey))
            .put("securityLevel", securityLevel(keyInfo))
            .put("hardwareBacked", keyInfo.isInsideSecureHardware)
            .put("biometricRequired", true)
            .put("remoteVerificationRequired", true)
            .put("packageName", context.packageName)
            .put("versionName", "1.3.1")
    }

    /**
     * Size checks run before the keystore is touched, so a bad request fails with
     * IllegalArgumentException and never generates a key. A nonce of 20 characters with
     * surrounding spaces passes, and only its trimmed form is signed.
     */
    fun createProof(nonce: String, origin: String, topic: String, chainId: String, walletAddress: String): JSONObject {
        require(nonce.trim().length in 16..512) {
            "The device-validation nonce must contain 16 to 512 characters."
        }
        require(origin.length <= 512 && topic.length <= 256 && chainId.length <= 96) {
            "The device-validation request is too large."
        }

        val keyStore = keyStore()
        ensureKey(keyStore)
        val privateKey = keyStore.getKey(KEY_ALIAS, null) as PrivateKey
        // A missing chain becomes an empty list, which the next check rejects.
        val attestationChain = keyStore.getCertificateChain(KEY_ALIAS).orEmpty().toList()
        require(attestationChain.isNotEmpty()) { "The Android attestation certificate is unavailable." }
        // With issuedAt at 1000 ms, expiresAt is 121000 ms.
        val issuedAt = System.currentTimeMillis()
        val payload = JSONObject()
            .put("format", PROOF_FORMAT)
            .put("nonce", nonce.trim())
            .put("origin", origin)
            .put("sessionTopic", topic)
            .put("chainId", chainId)
            .put("walletAddress", walletAddress)
            .put("packageName", context.packageName)
            .put("versionName", "1.3.1")
            .put("appSigningCertificateSha256", appSigningCertificateSha256())
            .put("issuedAt", issuedAt)
            .put("expiresAt", issuedAt + PROOF_TTL_MS)

        // The signature covers exactly these UTF-8 bytes, so a verifier must rebuild
        // byte-identical JSON from the payload.
        val message = payload.toString().toByteArray(Charsets.UTF_8)
        val signature = Signature.getInstance("SHA256withECDSA").apply {
            // Throws if the user has not authenticated within the key's window.
            initSign(privateKey)
            update(message)
        }
        val chainArray = JSONArray().also { array ->
            attestationChain.forEach { certificate -> array.put(Base64.encodeToString(certificate.encoded, Base64.NO_WRAP)) }
        }
        return JSONObject()
            .put("payload", payload)
            .put("signatureAlgorithm", "SHA256withECDSA")
            .put("signature", Base64.encodeToString(signature.sign(), Base64.NO_WRAP))
            .put("attestationCertificateChain", chainArray)
            .put("verification", information())
    }

    /**
     * An existing alias is reused as is, whatever parameters it was created with.
     */
    private fun ensureKey(keyStore: KeyStore) {
        if (keyStore.containsAlias(KEY_ALIAS)) return
        val challenge = attestationChallenge()
        // Retry without StrongBox when the StrongBox-backed key cannot be generated.
        try {
            generateKey(challenge, strongBoxPreferred = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
        } catch (e: StrongBoxUnavailableException) {
            // Removes any partial entry so the retry can create the alias afresh.
            keyStore.deleteEntry(KEY_ALIAS)
            generateKey(challenge, strongBoxPreferred = false)
        } catch (error: Exception) {
            // Below P no StrongBox attempt was made, so there is nothing to retry and the error
            // propagates.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) throw error
            keyStore.deleteEntry(KEY_ALIAS)
            generateKey(challenge, strongBoxPreferred = false)
        }
    }

    /**
     * Creates a P-256 signing key limited to SHA-256, requiring user authentication and
     * invalidated when a new biometric is enrolled.
     */
    private fun generateKey(challenge: ByteArray, strongBoxPreferred: Boolean) {
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAttestationChallenge(challenge)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .apply {
                // From R the window accepts only strong biometrics; older versions accept any user
                // authentication for the same 30 seconds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    setUserAuthenticationParameters(
                        AUTH_WINDOW_SECONDS,
                        KeyProperties.AUTH_BIOMETRIC_STRONG
                    )
                } else {
                    @Suppress("DEPRECATION")
                    setUserAuthenticationValidityDurationSeconds(AUTH_WINDOW_SECONDS)
                }
                // The SDK check is still needed to guard the API call, even though
                // strongBoxPreferred is already false below P.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && strongBoxPreferred) {
                    setIsStrongBoxBacked(true)
                }
            }
            .build()

        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, ANDROID_KEYSTORE).run {
            initialize(spec)
            generateKeyPair()
        }
    }

    /**
     * Returns the stored challenge when present, so a regenerated key attests with the same bytes.
     * The first call stores 32 random bytes in Base64 together with a new installation id.
     */
    private fun attestationChallenge(): ByteArray {
        val saved = prefs.getString(KEY_CHALLENGE, "").orEmpty()
        if (saved.isNotBlank()) return Base64.decode(saved, Base64.NO_WRAP)
        val random = ByteArray(32)
        SecureRandom().nextBytes(random)
        // commit writes synchronously, so a failed write stops key generation through check
        // instead of creating a key whose challenge was never saved.
        val committed = prefs.edit()
            .putString(KEY_CHALLENGE, Base64.encodeToString(random, Base64.NO_WRAP))
            .putString(KEY_INSTALLATION_ID, UUID.randomUUID().toString())
            .commit()
        check(committed) { "Unable to persist the device-validation identity." }
        return random
    }

    /**
     * Hashes only the first signer certificate and throws IllegalStateException if there is none.
     */
    private fun appSigningCertificateSha256(): String {
        val packageManager = context.packageManager
        val signers = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val info = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            info.signingInfo?.apkContentsSigners.orEmpty()
        } else {
            @Suppress("DEPRECATION")
            val info = packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            @Suppress("DEPRECATION")
            info.signatures.orEmpty()
        }
        return sha256Hex(signers.firstOrNull()?.toByteArray() ?: error("The app signing certificate is unavailable."))
    }

    private fun securityLevel(keyInfo: KeyInfo): String {
        // Below S, KeyInfo has no security level, so TEE and StrongBox cannot be told apart.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return if (keyInfo.isInsideSecureHardware) "TEE_OR_STRONGBOX" else "SOFTWARE"
        }
        return when (keyInfo.securityLevel) {
            KeyProperties.SECURITY_LEVEL_STRONGBOX -> "STRONGBOX"
            KeyProperties.SECURITY_LEVEL_TRUSTED_ENVIRONMENT -> "TRUSTED_ENVIRONMENT"
            KeyProperties.SECURITY_LEVEL_SOFTWARE -> "SOFTWARE"
            else -> "UNKNOWN"
        }
    }

    /**
     * load(null) must be called before AndroidKeyStore can be queried.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    private fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString(separator = "") { "%02x".format(it) }

    companion object {
        private const val PREFS = "gtavi_device_validation"
        private const val KEY_ALIAS = "gtavi_web3_device_attestation_v1"
        private const val KEY_CHALLENGE = "attestation_challenge"
        private const val KEY_INSTALLATION_ID = "installation_id"
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val PROOF_FORMAT = "gtavi-web3-device-proof-v1"
        /**
         * Two minutes between issuedAt and expiresAt.
         */
        private const val PROOF_TTL_MS = 120_000L
        /**
         * Seconds a single user authentication keeps the key usable.
         */
        private const val AUTH_WINDOW_SECONDS = 30
    }
}

/*
 * Keeps one Bitcoin wallet per install: it generates or imports a BIP-39 recovery phrase, derives
 * a native SegWit mainnet address from it, and stores that address next to the phrase encrypted
 * with an AES-GCM key held in the Android keystore. Both encrypting and decrypting go through
 * getOrCreateSecretKey, whose key needs recent user authentication, so callers must authenticate
 * before createWallet, importWallet, revealMnemonic or key. Writing a wallet also clears the
 * stored transfer state, receive markers and history in the same commit.
 */
package com.dorvotor.bishikiwallet

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.bitcoinj.base.SegwitAddress
import org.bitcoinj.crypto.ECKey
import org.bitcoinj.params.MainNetParams
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.MnemonicUtils

class WalletVault(private val context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * All three values must be non-blank, so an address with no ciphertext counts as no wallet and
     * createWallet would write a fresh one.
     */
    fun hasWallet(): Boolean =
        walletAddress(prefs).isNotBlank() &&
            (prefs.getString(KEY_SEED_IV, "") ?: "").isNotBlank() &&
            (prefs.getString(KEY_SEED_CIPHERTEXT, "") ?: "").isNotBlank()

    fun address(): String = walletAddress(prefs)

    fun createWallet(): WalletInfo {
        // An existing wallet is never overwritten here; its address comes back with created =
        // false.
        if (hasWallet()) return WalletInfo(address(), created = false)
        // 16 bytes is 128 bits of entropy, which BIP-39 turns into a 12-word phrase.
        val entropy = ByteArray(16)
        SecureRandom().nextBytes(entropy)
        return replaceWallet(MnemonicUtils.generateMnemonic(entropy), created = true)
    }

    /**
     * An invalid phrase throws IllegalArgumentException before anything stored is touched; a valid
     * one replaces any existing wallet and its transfer state.
     */
    fun importWallet(rawMnemonic: String): WalletInfo {
        val mnemonic = normalizeMnemonic(rawMnemonic)
        require(MnemonicUtils.validateMnemonic(mnemonic)) {
            "That recovery phrase is not a valid BIP-39 phrase."
        }
        return replaceWallet(mnemonic, created = false)
    }

    // Decrypts the stored mnemonic (needs recent user authentication).
    fun revealMnemonic(): String = decryptMnemonic()

    // Derives the wallet's private key from the stored mnemonic (needs recent user authentication).
    fun key(): ECKey = keyForMnemonic(decryptMnemonic())

    // Creates the authentication-bound key if it doesn't exist yet.
    fun ensureAuthenticationKey() {
        getOrCreateSecretKey()
    }

    private fun replaceWallet(rawMnemonic: String, created: Boolean): WalletInfo {
        val mnemonic = normalizeMnemonic(rawMnemonic)
        require(MnemonicUtils.validateMnemonic(mnemonic)) {
            "Unable to create a valid recovery phrase."
        }
        // Native SegWit mainnet address for the derived key.
        val address = SegwitAddress.fromKey(MainNetParams.get(), keyForMnemonic(mnemonic)).toString()
        // Cipher setup needs recent authentication, so an unauthenticated call fails here, before
        // any preferences are edited.
        val cipher = encryptionCipher()
        val encrypted = cipher.doFinal(mnemonic.toByteArray(StandardCharsets.UTF_8))
        // clearTransferState's edits and these writes land in one synchronous commit, so the new
        // seed is never paired with transfer data or history from the previous wallet.
        val saved = clearTransferState(prefs.edit())
            .putString(KEY_WALLET_ADDRESS, address)
            .putString(KEY_SEED_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString(KEY_SEED_CIPHERTEXT, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .remove(KEY_COMPLETED_RECEIVE_SESSION)
            .remove(KEY_COMPLETED_RECEIVE_PAYMENT_TX)
            .remove(KEY_TX_HISTORY)
            .commit()
        // commit returns false when the write fails; that becomes an IllegalStateException instead
        // of a silently unsaved seed.
        check(saved) { "Unable to save the encrypted Bitcoin wallet." }
        return WalletInfo(address, created)
    }

    private fun decryptMnemonic(): String {
        check(hasWallet()) { "Set up the Bitcoin wallet first." }
        val iv = Base64.decode(prefs.getString(KEY_SEED_IV, ""), Base64.NO_WRAP)
        val encrypted = Base64.decode(prefs.getString(KEY_SEED_CIPHERTEXT, ""), Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        try {
            // 128 is the GCM tag length in bits, and the IV must be the one saved at encryption;
            // doFinal throws if the IV or ciphertext was altered.
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateSecretKey(), GCMParameterSpec(128, iv))
        } catch (error: KeyPermanentlyInvalidatedException) {
            throw IllegalStateException(
                "The device security key changed. Import the recovery phrase to restore this wallet.",
                error
            )
        }
        return String(cipher.doFinal(encrypted), StandardCharsets.UTF_8)
    }

    // A fresh AES-GCM cipher bound to the auth-required key.
    private fun encryptionCipher(): Cipher {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        try {
            // No parameters are passed, so the keystore picks a random IV, which replaceWallet
            // reads back from cipher.iv and stores.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        } catch (error: KeyPermanentlyInvalidatedException) {
            // The key was invalidated; replace it with a new one for this encryption.
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            // Ciphertext under the old key is already unreadable; replaceWallet overwrites it with
            // one made under the new key.
            keyStore.deleteEntry(KEY_ALIAS)
            return Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
            }
        }
        return cipher
    }

    private fun getOrCreateSecretKey(): SecretKey {
        // The AndroidKeyStore must be loaded with null before entries can be read.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            // A single unlock stays valid for a short window, covering both the
            // encrypt and decrypt cipher operations.
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        // From API 30 the window is tied to the device credential; older versions set only the
        // window length through the deprecated call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            spec.setUserAuthenticationParameters(
                AUTH_WINDOW_SECONDS,
                KeyProperties.AUTH_DEVICE_CREDENTIAL
            )
        } else {
            @Suppress("DEPRECATION")
            spec.setUserAuthenticationValidityDurationSeconds(AUTH_WINDOW_SECONDS)
        }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        generator.init(spec.build())
        return generator.generateKey()
    }

    companion object {
        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val KEY_ALIAS = "bishiki_wallet_bitcoin_seed_key_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        /**
         * Seconds that one authentication keeps the key usable for both cipher operations.
         */
        private const val AUTH_WINDOW_SECONDS = 30

        // BIP-84 first account (purpose' / coin_type' / account' / change / index).
        private val BITCOIN_DERIVATION_PATH = intArrayOf(
            84 or Bip32ECKeyPair.HARDENED_BIT,
            Bip32ECKeyPair.HARDENED_BIT,
            Bip32ECKeyPair.HARDENED_BIT,
            0,
            0
        )

        /**
         * Example: "  Abandon\tABANDON  about " becomes "abandon abandon about"; Locale.US keeps
         * lowercasing the same on every device locale.
         */
        fun normalizeMnemonic(rawMnemonic: String): String =
            Normalizer.normalize(rawMnemonic, Normalizer.Form.NFKD)
                .trim()
                .lowercase(Locale.US)
                .split(Regex("\\s+"))
                .filter { it.isNotBlank() }
                .joinToString(" ")

        fun keyForMnemonic(rawMnemonic: String): ECKey {
            // Normalizing again means differently spaced or cased copies of one phrase give the
            // same key; the BIP-39 passphrase is always empty.
            val seed = MnemonicUtils.generateSeed(normalizeMnemonic(rawMnemonic), "")
            val masterKey = Bip32ECKeyPair.generateKeyPair(seed)
            val derivedKey = Bip32ECKeyPair.deriveKeyPair(masterKey, BITCOIN_DERIVATION_PATH)
            // The seed is wiped once the master key has been built from it.
            seed.fill(0)
            // The public key is compressed, as native SegWit addresses require.
            return ECKey.fromPrivate(derivedKey.privateKey, true)
        }
    }
}

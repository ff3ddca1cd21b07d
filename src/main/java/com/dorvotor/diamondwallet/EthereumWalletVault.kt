package com.dorvotor.diamondwallet

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import com.dorvotor.bishikiwallet.WalletInfo
import com.dorvotor.bishikiwallet.WalletVault
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.web3j.crypto.Bip32ECKeyPair
import org.web3j.crypto.Credentials
import org.web3j.crypto.Keys
import org.web3j.crypto.MnemonicUtils

class EthereumWalletVault(private val context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    fun hasWallet(): Boolean =
        walletAddress(prefs).isNotBlank() &&
            (prefs.getString(KEY_SEED_IV, "") ?: "").isNotBlank() &&
            (prefs.getString(KEY_SEED_CIPHERTEXT, "") ?: "").isNotBlank()

    fun address(): String = walletAddress(prefs)

    fun createWallet(): WalletInfo {
        // An existing wallet is never overwritten here; its address is returned with created =
        // false.
        if (hasWallet()) return WalletInfo(address(), created = false)
        // 16 bytes (128 bits) of entropy produce a 12-word recovery phrase.
        val entropy = ByteArray(16)
        SecureRandom().nextBytes(entropy)
        return replaceWallet(MnemonicUtils.generateMnemonic(entropy), created = true)
    }

    fun importWallet(rawMnemonic: String): WalletInfo {
        val mnemonic = WalletVault.normalizeMnemonic(rawMnemonic)
        // Rejects phrases with unknown words or a bad checksum before anything is overwritten.
        require(MnemonicUtils.validateMnemonic(mnemonic)) {
            "That recovery phrase is not a valid BIP-39 phrase."
        }
        return replaceWallet(mnemonic, created = false)
    }

    // Decrypts the stored mnemonic (needs recent user authentication).
    fun revealMnemonic(): String = decryptMnemonic()

    // Derives the wallet's signing credentials from the stored mnemonic (needs recent user
    // authentication).
    fun credentials(): Credentials = credentialsForMnemonic(decryptMnemonic())

    // Creates the authentication-bound key if it doesn't exist yet.
    fun ensureAuthenticationKey() {
        getOrCreateSecretKey()
    }

    private fun replaceWallet(rawMnemonic: String, created: Boolean): WalletInfo {
        val mnemonic = WalletVault.normalizeMnemonic(rawMnemonic)
        require(MnemonicUtils.validateMnemonic(mnemonic)) {
            "Unable to create a valid recovery phrase."
        }
        val address = Keys.toChecksumAddress(credentialsForMnemonic(mnemonic).address)
        val cipher = encryptionCipher()
        val encrypted = cipher.doFinal(mnemonic.toByteArray(StandardCharsets.UTF_8))
        // Replacing the wallet discards transfer state, receive sessions and history tied to the
        // old address, all in one commit.
        val saved = clearTransferState(prefs.edit())
            .putString(KEY_WALLET_ADDRESS, address)
            .putString(KEY_SEED_IV, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString(KEY_SEED_CIPHERTEXT, Base64.encodeToString(encrypted, Base64.NO_WRAP))
            .remove(KEY_COMPLETED_RECEIVE_SESSION)
            .remove(KEY_COMPLETED_RECEIVE_PAYMENT_TX)
            .remove(KEY_TX_HISTORY)
            .commit()
        check(saved) { "Unable to save the encrypted Ethereum wallet." }
        return WalletInfo(address, created)
    }

    private fun decryptMnemonic(): String {
        check(hasWallet()) { "Set up the Ethereum wallet first." }
        val iv = Base64.decode(prefs.getString(KEY_SEED_IV, ""), Base64.NO_WRAP)
        val encrypted = Base64.decode(prefs.getString(KEY_SEED_CIPHERTEXT, ""), Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        try {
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
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        } catch (error: KeyPermanentlyInvalidatedException) {
            // The key was invalidated; replace it with a new one for this encryption.
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            keyStore.deleteEntry(KEY_ALIAS)
            return Cipher.getInstance(TRANSFORMATION).apply {
                init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
            }
        }
        return cipher
    }

    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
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
        private const val KEY_ALIAS = "diamond_wallet_ethereum_seed_key_v1"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val AUTH_WINDOW_SECONDS = 30

        // BIP-44 first Ethereum account (purpose' / coin_type' / account' / change / index).
        private val ETHEREUM_DERIVATION_PATH = intArrayOf(
            44 or Bip32ECKeyPair.HARDENED_BIT,
            60 or Bip32ECKeyPair.HARDENED_BIT,
            Bip32ECKeyPair.HARDENED_BIT,
            0,
            0
        )

        fun credentialsForMnemonic(rawMnemonic: String): Credentials {
            // The empty string is the BIP-39 passphrase, so the seed depends only on the phrase.
            val seed = MnemonicUtils.generateSeed(WalletVault.normalizeMnemonic(rawMnemonic), "")
            val masterKey = Bip32ECKeyPair.generateKeyPair(seed)
            val derivedKey = Bip32ECKeyPair.deriveKeyPair(masterKey, ETHEREUM_DERIVATION_PATH)
            seed.fill(0)
            return Credentials.create(derivedKey)
        }
    }
}

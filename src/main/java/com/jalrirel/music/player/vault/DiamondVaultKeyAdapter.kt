/*
 * Loads the vault's main key from MainKeyStore, or generates and persists a new one when none is
 * stored, and returns it inside a LifecycleMainKey built on the process lifecycle. loadOrCreate is
 * the only entry point: it initializes TellaKeys, then checks whether a key is stored to pick the
 * load path or the generate path. Both paths call a callback-based store method and capture its
 * result in local variables. Each path turns an error, or a missing result, into
 * DiamondVaultInitializationException.
 */
package com.jalrirel.music.player.vault

import android.content.Context

import androidx.lifecycle.ProcessLifecycleOwner

import org.hzontal.tella.keys.MainKeyStore
import org.hzontal.tella.keys.TellaKeys
import org.hzontal.tella.keys.key.LifecycleMainKey
import org.hzontal.tella.keys.key.MainKey

internal class DiamondVaultKeyAdapter(
    context: Context
) {
    private val mainKeyStore: MainKeyStore = MainKeyStore(context.applicationContext)
    /**
     * One wrapper instance serves both the load path and the store path.
     */
    private val wrapper = DiamondKeystoreMainKeyWrapper()

    fun loadOrCreate(): LifecycleMainKey {
        // TellaKeys.initialize() runs on every call, before the key store is touched.
        TellaKeys.initialize()
        val mainKey = if (mainKeyStore.isStored()) {
            loadStoredMainKey()
        } else {
            generateAndStoreMainKey()
        }
        return LifecycleMainKey(ProcessLifecycleOwner.get().lifecycle, -1L).apply {
            set(mainKey)
        }
    }

    private fun loadStoredMainKey(): MainKey {
        // These locals are read as soon as load returns, so only a callback delivered before then
        // counts. A later callback leaves loaded null, and the "did not complete" exception is
        // thrown.
        var loaded: MainKey? = null
        var failure: Throwable? = null
        mainKeyStore.load(
            wrapper,
            null,
            object : MainKeyStore.IMainKeyLoadCallback {
                override fun onReady(mainKey: MainKey) {
                    loaded = mainKey
                }

                override fun onError(throwable: Throwable) {
                    failure = throwable
                }
            }
        )
        // If both callbacks fired, the error wins over the loaded key.
        failure?.let { throwable ->
            throw DiamondVaultInitializationException(
                message = "Unable to unwrap vault key",
                cause = throwable
            )
        }
        return loaded
            ?: throw DiamondVaultInitializationException("Vault key load did not complete")
    }

    private fun generateAndStoreMainKey(): MainKey {
        val generated = MainKey.generate()
        var stored: MainKey? = null
        var failure: Throwable? = null
        mainKeyStore.store(
            generated,
            wrapper,
            null,
            object : MainKeyStore.IMainKeyStoreCallback {
                override fun onSuccess(mainKey: MainKey) {
                    stored = mainKey
                }

                override fun onError(throwable: Throwable) {
                    failure = throwable
                }
            }
        )
        // The generated key is wiped on both failure paths, so a key that was never persisted is
        // never returned.
        failure?.let { throwable ->
            generated.wipe()
            throw DiamondVaultInitializationException(
                message = "Unable to persist vault key",
                cause = throwable
            )
        }
        return stored ?: run {
            generated.wipe()
            throw DiamondVaultInitializationException(
                "Vault key storage did not complete"
            )
        }
    }
}

// Stand-in for the Tella keys library (not served by any registry): only what the vault files call.
package org.hzontal.tella.keys.key

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Holds the main key while the process runs; a timeout of 0 or more wipes it that many
 * milliseconds after the lifecycle stops, -1 keeps it.
 */
class LifecycleMainKey(lifecycle: Lifecycle, private val timeoutMs: Long) : DefaultLifecycleObserver {
    @Volatile private var mainKey: MainKey? = null
    @Volatile private var stoppedAt = 0L

    init {
        runCatching { lifecycle.addObserver(this) }
    }

    fun set(key: MainKey) {
        mainKey = key
    }

    fun get(): MainKey {
        if (timeoutMs >= 0 && stoppedAt > 0 && System.currentTimeMillis() - stoppedAt >= timeoutMs) {
            mainKey?.wipe()
            mainKey = null
        }
        return mainKey ?: throw IllegalStateException("The main key is locked")
    }

    override fun onStop(owner: LifecycleOwner) {
        stoppedAt = System.currentTimeMillis()
    }

    override fun onStart(owner: LifecycleOwner) {
        stoppedAt = 0L
    }
}

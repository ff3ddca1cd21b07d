// Stand-in for the Tella keys library (not served by any registry): only what the vault files call.
package org.hzontal.tella.keys

object TellaKeys {
    @Volatile var initialized = false
        private set

    fun initialize() {
        initialized = true
    }
}

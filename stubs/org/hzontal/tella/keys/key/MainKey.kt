// Stand-in for the Tella keys library (not served by any registry): only what the vault files call.
package org.hzontal.tella.keys.key

import java.security.SecureRandom
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/** The AES-256 key that encrypts everything a vault stores. */
class MainKey(encoded: ByteArray) {
    private val bytes = encoded.copyOf()

    val key: SecretKey get() = SecretKeySpec(bytes, "AES")

    val encoded: ByteArray get() = bytes.copyOf()

    fun wipe() = bytes.fill(0)

    companion object {
        fun generate(): MainKey = MainKey(ByteArray(32).also(SecureRandom()::nextBytes))
    }
}

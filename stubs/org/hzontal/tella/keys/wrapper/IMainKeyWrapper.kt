// Stand-in for the Tella keys library (not served by any registry): only what the vault files call.
package org.hzontal.tella.keys.wrapper

import org.hzontal.tella.keys.key.MainKey

/** Protects the main key at rest; MainKeyStore keeps only what wrap returns. */
interface IMainKeyWrapper {
    fun wrap(mainKey: MainKey, password: CharArray?): ByteArray

    fun unwrap(wrapped: ByteArray, password: CharArray?): MainKey
}

// Stand-in for the Tella keys library (not served by any registry): only what the vault files call.
package org.hzontal.tella.keys

import android.content.Context
import android.util.Base64
import org.hzontal.tella.keys.key.MainKey
import org.hzontal.tella.keys.wrapper.IMainKeyWrapper

/** Keeps the wrapped main key in private preferences; callbacks run before the call returns. */
class MainKeyStore(context: Context) {
    private val prefs = context.getSharedPreferences("tella_main_key_store", Context.MODE_PRIVATE)

    fun isStored(): Boolean = prefs.contains(KEY_WRAPPED)

    fun store(mainKey: MainKey, wrapper: IMainKeyWrapper, password: CharArray?, callback: IMainKeyStoreCallback) {
        try {
            val wrapped = wrapper.wrap(mainKey, password)
            check(prefs.edit().putString(KEY_WRAPPED, Base64.encodeToString(wrapped, Base64.NO_WRAP)).commit()) {
                "Unable to save the wrapped main key"
            }
            callback.onSuccess(mainKey)
        } catch (error: Exception) {
            callback.onError(error)
        }
    }

    fun load(wrapper: IMainKeyWrapper, password: CharArray?, callback: IMainKeyLoadCallback) {
        try {
            val wrapped = Base64.decode(prefs.getString(KEY_WRAPPED, null) ?: error("No main key is stored"), Base64.NO_WRAP)
            callback.onReady(wrapper.unwrap(wrapped, password))
        } catch (error: Exception) {
            callback.onError(error)
        }
    }

    interface IMainKeyStoreCallback {
        fun onSuccess(mainKey: MainKey)
        fun onError(throwable: Throwable)
    }

    interface IMainKeyLoadCallback {
        fun onReady(mainKey: MainKey)
        fun onError(throwable: Throwable)
    }

    private companion object {
        const val KEY_WRAPPED = "wrapped_main_key"
    }
}

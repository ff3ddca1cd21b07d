// Stand-in for the Tella vault library (not served by any registry): only what the vault files call.
// Every file is kept as two AES-GCM encrypted parts under the root: its record and its bytes.
package com.hzontal.tella_vault

import android.content.Context
import android.util.Base64
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.spec.GCMParameterSpec
import org.hzontal.tella.keys.key.LifecycleMainKey
import org.json.JSONObject

class Vault(context: Context, private val mainKey: LifecycleMainKey, config: Config) : BaseVault() {
    private val root: File = (config.root ?: File(context.filesDir, "vault")).apply { mkdirs() }

    fun builder(name: String, input: InputStream): Builder = Builder(name, input)

    fun list(filter: ((VaultFile) -> Boolean)?): List<VaultFile> =
        root.listFiles { file -> file.name.endsWith(META) }.orEmpty()
            .sortedBy { it.name }
            .mapNotNull { runCatching { readRecord(it) }.getOrNull() }
            .filter { filter?.invoke(it) ?: true }

    fun getStream(file: VaultFile): InputStream {
        val input = FileInputStream(File(root, file.id + DATA))
        val iv = ByteArray(IV_BYTES).also { check(input.read(it) == IV_BYTES) { "Vault data is damaged" } }
        return CipherInputStream(input, cipher(Cipher.DECRYPT_MODE, iv))
    }

    fun delete(file: VaultFile): Boolean {
        val meta = File(root, file.id + META)
        val existed = meta.exists()
        File(root, file.id + DATA).delete()
        return meta.delete() && existed
    }

    inner class Builder(private val name: String, private val input: InputStream) {
        private var mimeType = "application/octet-stream"
        private var duration = 0L
        private var metadata: Metadata? = null
        private var thumb: ByteArray? = null

        fun setMimeType(value: String) = apply { mimeType = value }
        fun setDuration(value: Long) = apply { duration = value }
        fun setMetadata(value: Metadata) = apply { metadata = value }
        fun setThumb(value: ByteArray) = apply { thumb = value }

        fun build(): VaultFile {
            val id = UUID.randomUUID().toString()
            val data = File(root, id + DATA)
            val digest = MessageDigest.getInstance("SHA-256")
            val size = try {
                FileOutputStream(data).use { fileOut ->
                    val iv = ByteArray(IV_BYTES).also(SecureRandom()::nextBytes)
                    fileOut.write(iv)
                    CipherOutputStream(fileOut, cipher(Cipher.ENCRYPT_MODE, iv)).use { out ->
                        DigestInputStream(input, digest).copyTo(out)
                    }
                }
            } catch (error: Exception) {
                data.delete()
                throw error
            }
            val file = VaultFile(id, name, mimeType, size, duration,
                digest.digest().joinToString("") { "%02x".format(it) }, metadata, thumb)
            writeRecord(file)
            return file
        }
    }

    private fun writeRecord(file: VaultFile) {
        val json = JSONObject()
            .put("id", file.id).put("name", file.name).put("mimeType", file.mimeType)
            .put("size", file.size).put("duration", file.duration).put("hash", file.hash)
            .put("thumb", file.thumb?.let { Base64.encodeToString(it, Base64.NO_WRAP) })
        file.metadata?.let {
            json.put("internal", it.internal).put("dataType", it.dataType).put("fileName", it.fileName)
        }
        val iv = ByteArray(IV_BYTES).also(SecureRandom()::nextBytes)
        File(root, file.id + META).writeBytes(iv + cipher(Cipher.ENCRYPT_MODE, iv).doFinal(json.toString().toByteArray()))
    }

    private fun readRecord(meta: File): VaultFile {
        val bytes = meta.readBytes()
        val json = JSONObject(String(cipher(Cipher.DECRYPT_MODE, bytes.copyOf(IV_BYTES))
            .doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES)))
        val metadata = if (json.has("internal")) Metadata().apply {
            setInternal(json.getBoolean("internal"))
            json.optString("dataType").takeIf { it.isNotEmpty() }?.let(::setDataType)
            json.optString("fileName").takeIf { it.isNotEmpty() }?.let(::setFileName)
        } else null
        return VaultFile(json.getString("id"), json.getString("name"), json.getString("mimeType"),
            json.getLong("size"), json.getLong("duration"), json.optString("hash").ifEmpty { null }, metadata,
            json.optString("thumb").ifEmpty { null }?.let { Base64.decode(it, Base64.NO_WRAP) })
    }

    private fun cipher(mode: Int, iv: ByteArray): Cipher =
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(mode, mainKey.get().key, GCMParameterSpec(128, iv)) }

    private companion object {
        const val META = ".meta"
        const val DATA = ".data"
        const val IV_BYTES = 12
    }
}

/*
 * Copies a VaultFile's fields into read-only values when the record is constructed. From the file
 * id it derives a playback URI and a Media3 MediaItem.
 */
package com.jalrirel.music.player.vault

import android.net.Uri

import androidx.media3.common.MediaItem

import com.hzontal.tella_vault.VaultFile

class DiamondVaultRecord internal constructor(
    internal val vaultFile: VaultFile
) {
    val id: String = vaultFile.id
    val fileName: String = vaultFile.name
    val mimeType: String = vaultFile.mimeType
    val size: Long = vaultFile.size
    val durationMs: Long = vaultFile.duration
    val sha256: String? = vaultFile.hash
    /**
     * A file with no metadata is treated as vault-only.
     */
    val vaultOnly: Boolean = vaultFile.metadata?.internal ?: true
    val playbackUri: Uri = Uri.Builder()
        .scheme(PLAYBACK_SCHEME)
        .authority(PLAYBACK_AUTHORITY)
        .appendPath(id)
        .build()

    fun toMediaItem(): MediaItem {
        return MediaItem.Builder()
            .setMediaId(id)
            .setUri(playbackUri)
            .setMimeType(mimeType)
            .build()
    }

    companion object {
        const val PLAYBACK_SCHEME = "diamond-vault"
        const val PLAYBACK_AUTHORITY = "media"
    }
}

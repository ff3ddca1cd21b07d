/*
 * Describes one playable track and turns it into a Media3 MediaItem. Metadata comes from the track
 * and its Album, and both audio and artwork resolve either to a parsed URI or to a local file.
 */
package com.jalrirel.music.player.data

import android.net.Uri
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import java.io.File

data class Track(
    val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val path: String,
    val durationMs: Long,
    val sampleRate: Int?,
    val bitDepth: Int?,
    val channels: Int?,
    val bitrate: Int?,
    val remoteUri: String? = null,
    val mediaType: String? = null,
    val artworkUri: String? = null,
    val exportAllowed: Boolean = false,
    val vaultOnly: Boolean = false,
    val vaultId: String? = null,
    val trackNumber: Int? = null,
) {
    /**
     * A remote URI, when present, takes precedence over the local path.
     */
    val playbackUri: String get() = remoteUri ?: path
    fun toMediaItem(albumData: Album): MediaItem {
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setAlbumTitle(albumData.title)
            .apply {
                trackNumber?.let(::setTrackNumber)
                val art = artworkUri ?: albumData.coverArtPath
                if (art != null) {
                    val uri = if (art.startsWith("https://", true) || art.startsWith("content://", true)) Uri.parse(art) else Uri.fromFile(File(art))
                    setArtworkUri(uri)
                }
            }.build()
        return MediaItem.Builder()
            .setMediaId(id)
            .setUri(remoteUri?.let(Uri::parse) ?: Uri.fromFile(File(path)))
            .apply { if (!mediaType.isNullOrBlank()) setMimeType(mediaType) }
            .setMediaMetadata(metadata)
            .build()
    }
}

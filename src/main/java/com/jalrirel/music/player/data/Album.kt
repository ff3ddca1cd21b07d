package com.jalrirel.music.player.data

data class Album(
    val id: String,
    val title: String,
    val artist: String,
    val coverArtPath: String?,
    val tracks: List<Track>,
    val source: AlbumSource,
    val exportAllowed: Boolean,
    val sourceUrl: String?,
    val importedAtEpochMs: Long,
    val gaplessEnabled: Boolean,
)

enum class AlbumSource { SonyAtvDeepLink }

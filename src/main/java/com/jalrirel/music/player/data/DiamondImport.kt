package com.jalrirel.music.player.data

/**
 * A parsed handoff: the album, the track to start with and the capsule it came from.
 */
data class DiamondImport(
    val album: Album,
    val selectedTrackId: String,
    val autoplay: Boolean,
    val gaplessEnabled: Boolean,
    val capsule: String,
)

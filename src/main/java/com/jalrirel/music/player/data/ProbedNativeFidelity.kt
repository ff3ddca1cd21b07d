package com.jalrirel.music.player.data

/** Immutable source-format facts recovered from a bounded lossless stream header. */
data class ProbedNativeFidelity(
    val bitDepth: Int,
    val sampleRate: Int,
    val channels: Int?,
)

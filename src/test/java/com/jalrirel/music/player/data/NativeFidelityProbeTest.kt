/*
 * Feeds NativeFidelityProbe.inspect hand-built WAVE and FLAC headers and checks the bit depth,
 * sample rate and channel count it reads, or that it gives null.
 */
package com.jalrirel.music.player.data

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class NativeFidelityProbeTest {
    private fun wav(format: Int) = ByteBuffer.allocate(60).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()).putInt(52).put("WAVE".toByteArray())
        // The LIST chunk's size is 3, so a reader must skip 4 bytes (the odd size plus its pad
        // byte) to reach fmt at offset 24.
        put("LIST".toByteArray()).putInt(3).put(ByteArray(4)) // an odd chunk and its pad byte
        put("fmt ".toByteArray()).putInt(16).putShort(format.toShort()).putShort(2).putInt(96_000)
            .putInt(96_000 * 6).putShort(6).putShort(24)
        put("data".toByteArray()).putInt(0)
    }.array()

    private val flac = ByteBuffer.allocate(42).put("fLaC".toByteArray()).put(byteArrayOf(0x80.toByte(), 0, 0, 34))
        .put(ByteArray(10)).putLong((192_000L shl 44) or (1L shl 41) or (23L shl 36)).array()

    @Test
    fun readsWaveAndFlacHeaders() {
        assertEquals(ProbedNativeFidelity(24, 96_000, 2), NativeFidelityProbe.inspect(wav(1).inputStream()))
        assertNull(NativeFidelityProbe.inspect(wav(2).inputStream()))
        assertEquals(ProbedNativeFidelity(24, 192_000, 2), NativeFidelityProbe.inspect(flac.inputStream(), "audio/flac"))
        assertNull(NativeFidelityProbe.inspect(wav(1).inputStream(), fileName = "tone.flac"))
        assertNull(NativeFidelityProbe.inspect(ByteArray(0).inputStream()))
    }
}

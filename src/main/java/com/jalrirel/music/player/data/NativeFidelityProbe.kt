/*
 * Extracts bit depth, sample rate and channel count from the start of a WAVE (RIFF or RF64) or
 * FLAC stream. inspect copies at most 1 MiB from the stream and uses the media type and file name
 * as hints to choose a parser. Without a matching hint or marker, it tries WAVE and then FLAC.
 * Both parsers walk their container's chunk or block list over that byte array and return null on
 * a malformed or rejected layout.
 */
package com.jalrirel.music.player.data

import java.io.ByteArrayOutputStream
import java.io.InputStream

object NativeFidelityProbe {
    /**
     * Upper bound on bytes copied from the stream, 1,048,576 (1 MiB); a format chunk or STREAMINFO
     * block lying beyond it is not found and gives null.
     */
    private const val MaxHeaderBytes = 1_048_576

    /**
     * Reads native WAVE and FLAC stream facts from a bounded read of the start of the stream.
     * The stream is closed afterwards.
     */
    fun inspect(
        input: InputStream,
        mediaType: String? = null,
        fileName: String? = null,
    ): ProbedNativeFidelity? {
        // use closes the stream even if a read throws; an empty array means nothing could be read.
        val header = input.use { stream ->
            ByteArrayOutputStream().also { bytes ->
                val buffer = ByteArray(16 * 1024)
                var total = 0
                while (total < MaxHeaderBytes) {
                    // Each request is capped at the bytes still allowed, so total never passes
                    // MaxHeaderBytes; after 1,040,384 bytes the next request is 8,192.
                    val read = stream.read(buffer, 0, minOf(buffer.size, MaxHeaderBytes - total))
                    if (read < 0) break
                    bytes.write(buffer, 0, read)
                    total += read
                }
            }.toByteArray()
        }
        if (header.isEmpty()) return null
        // Hints are matched as lowercase substrings and "flac" is tested first, so a name holding
        // both words goes to the FLAC parser. A hinted format gets no fallback to the other
        // parser.
        val hint = listOfNotNull(mediaType, fileName).joinToString(" ").lowercase()
        return when {
            "flac" in hint || header.startsWithAscii("fLaC") -> inspectFlac(header)
            "wav" in hint || header.startsWithAscii("RIFF") || header.startsWithAscii("RF64") ->
                inspectWave(header)
            else -> inspectWave(header) ?: inspectFlac(header)
        }
    }

    internal fun inspectWave(bytes: ByteArray): ProbedNativeFidelity? {
        // Requires the 12-byte RIFF/RF64 header with WAVE form type; chunks are then walked from
        // offset 12.
        if (bytes.size < 12 || bytes.ascii(0, 4) !in setOf("RIFF", "RF64") || bytes.ascii(8, 4) != "WAVE") {
            return null
        }
        var cursor = 12
        while (cursor + 8 <= bytes.size) {
            val id = bytes.ascii(cursor, 4)
            // Chunk sizes are unsigned 32-bit and are clamped to Int.MAX_VALUE; a skipped chunk
            // that large fails the end check below.
            val size = bytes.littleEndianUInt(cursor + 4).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            val body = cursor + 8
            if (size < 0 || body > bytes.size) return null
            if (id == "fmt " && size >= 16 && body + 16 <= bytes.size) {
                val formatCode = bytes.littleEndianUShort(body)
                // Any other format code ends the probe with null rather than searching further
                // chunks.
                if (formatCode !in setOf(1, 3, 65534)) return null
                // A zero channel count becomes null, while a zero sample rate or a bit depth
                // outside 1..64 rejects the whole result.
                val channels = bytes.littleEndianUShort(body + 2).takeIf { it > 0 }
                val sampleRate = bytes.littleEndianUInt(body + 4).toInt()
                val bitsPerSample = bytes.littleEndianUShort(body + 14)
                return if (sampleRate > 0 && bitsPerSample in 1..64) {
                    ProbedNativeFidelity(bitsPerSample, sampleRate, channels)
                } else {
                    null
                }
            }
            // Odd-sized chunks carry one pad byte: a chunk at 12 with size 5 has its body at 20,
            // and the next chunk starts at 26. Long arithmetic keeps the sum from overflowing.
            val next = body.toLong() + size + (size and 1)
            if (next <= cursor || next > bytes.size) return null
            cursor = next.toInt()
        }
        return null
    }

    internal fun inspectFlac(bytes: ByteArray): ProbedNativeFidelity? {
        // Needs the fLaC marker plus at least one 4-byte metadata block header.
        if (bytes.size < 8 || !bytes.startsWithAscii("fLaC")) return null
        var cursor = 4
        while (cursor + 4 <= bytes.size) {
            val header = bytes[cursor].toInt() and 0xFF
            val last = header and 0x80 != 0
            val type = header and 0x7F
            // The block length is a 24-bit big-endian value after the one-byte flag-and-type
            // header.
            val length = ((bytes[cursor + 1].toInt() and 0xFF) shl 16) or
                ((bytes[cursor + 2].toInt() and 0xFF) shl 8) or
                (bytes[cursor + 3].toInt() and 0xFF)
            val body = cursor + 4
            if (length < 0 || body + length > bytes.size) return null
            // Type 0 is STREAMINFO. Its bytes 10..17 are packed big-endian into one Long: sample
            // rate (20 bits), channels minus one (3), bits per sample minus one (5) and then the
            // sample count.
            if (type == 0 && length >= 34) {
                var packed = 0L
                for (offset in 10..17) {
                    packed = (packed shl 8) or (bytes[body + offset].toLong() and 0xFF)
                }
                val sampleRate = ((packed ushr 44) and 0xFFFFF).toInt()
                // A 44.1 kHz stereo 16-bit stream stores 44100, channel field 1 and depth field
                // 15, giving 2 channels and 16 bits.
                val channels = (((packed ushr 41) and 0x07).toInt() + 1)
                val bitsPerSample = (((packed ushr 36) and 0x1F).toInt() + 1)
                return if (sampleRate > 0 && bitsPerSample in 1..64) {
                    ProbedNativeFidelity(bitsPerSample, sampleRate, channels)
                } else {
                    null
                }
            }
            cursor = body + length
            // The last-block flag stops the walk, so audio frames are never read as metadata
            // blocks.
            if (last) break
        }
        return null
    }

    private fun ByteArray.startsWithAscii(value: String) = size >= value.length && ascii(0, value.length) == value

    private fun ByteArray.ascii(offset: Int, length: Int) =
        if (offset >= 0 && length >= 0 && offset + length <= size) {
            String(this, offset, length, Charsets.US_ASCII)
        } else {
            ""
        }

    private fun ByteArray.littleEndianUShort(offset: Int): Int {
        // An out-of-range read gives 0, which the format-code and bit-depth checks reject.
        if (offset < 0 || offset + 2 > size) return 0
        return (this[offset].toInt() and 0xFF) or ((this[offset + 1].toInt() and 0xFF) shl 8)
    }

    private fun ByteArray.littleEndianUInt(offset: Int): Long {
        if (offset < 0 || offset + 4 > size) return 0L
        return this[offset].toLong() and 0xFF or
            ((this[offset + 1].toLong() and 0xFF) shl 8) or
            ((this[offset + 2].toLong() and 0xFF) shl 16) or
            ((this[offset + 3].toLong() and 0xFF) shl 24)
    }
}

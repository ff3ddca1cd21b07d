/*
 * Wraps an InputStream and throws IOException once the total number of bytes read exceeds
 * maxBytes. Single-byte and bulk reads add to the same running count.
 */
package com.jalrirel.music.player.vault

import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream

internal class SizeLimitedInputStream(
    input: InputStream,
    private val maxBytes: Long
) : FilterInputStream(input) {

    private var count = 0L

    override fun read(): Int {
        val value = super.read()
        if (value >= 0) {
            addCount(1)
        }
        return value
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val read = super.read(buffer, offset, length)
        // End of stream (-1) and zero-length reads leave the count unchanged.
        if (read > 0) {
            addCount(read.toLong())
        }
        return read
    }

    /**
     * With maxBytes 10, reads of 6 and then 5 bytes bring the count to 11 and throw. By then the 5
     * bytes are already in the caller's buffer.
     */
    private fun addCount(value: Long) {
        count += value
        if (count > maxBytes) {
            throw IOException("Protected media exceeds the vault import limit")
        }
    }
}

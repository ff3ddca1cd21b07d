package com.jalrirel.music.player.vault

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.InputStream

/** Reads the decrypted bytes of the vault record that a diamond-vault://media/<id> URI names. */
class DiamondVaultDataSource(private val store: DiamondVaultStore) : BaseDataSource(false) {
    /**
     * Null outside an open that succeeded; read() asserts it is set, so a read before open throws.
     */
    private var input: InputStream? = null
    private var uri: Uri? = null
    /**
     * Bytes still owed to the player; read never asks past it, so a longer stream is cut off at
     * the end of the requested span.
     */
    private var remaining = 0L
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val source = dataSpec.uri
        // The id is the last path segment, taken only for the playback scheme and authority; any
        // other URI is reported as not found, as a missing record is.
        val id = source.lastPathSegment?.takeIf {
            source.scheme == DiamondVaultRecord.PLAYBACK_SCHEME &&
                source.authority == DiamondVaultRecord.PLAYBACK_AUTHORITY
        } ?: throw FileNotFoundException("Not a Diamond vault URI: $source")
        val record = store.find(id) ?: throw FileNotFoundException("Vault record $id no longer exists")
        val stream = store.openStream(record)
        // skip() may return 0 before the end, so one read() tells a stall from the end of the
        // stream; a position past the end fails with EOFException.
        var skip = dataSpec.position
        while (skip > 0) {
            val skipped = stream.skip(skip)
            if (skipped <= 0) {
                if (stream.read() < 0) throw EOFException()
                skip -= 1
            } else {
                skip -= skipped
            }
        }
        input = stream
        uri = source
        // An unset length means up to the record's end: a 1000-byte record opened at 400 gives
        // 600.
        remaining = if (dataSpec.length != C.LENGTH_UNSET.toLong()) dataSpec.length else record.size - dataSpec.position
        opened = true
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        // A zero-length request returns 0 even when nothing remains.
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        // The cap is at most length, so toInt cannot overflow.
        val read = input!!.read(buffer, offset, minOf(length.toLong(), remaining).toInt())
        if (read < 0) return C.RESULT_END_OF_INPUT
        remaining -= read
        bytesTransferred(read)
        return read
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        try {
            input?.close()
        } finally {
            input = null
            uri = null
            // opened pairs transferEnded with transferStarted, so a second close reports no second
            // end.
            if (opened) {
                opened = false
                transferEnded()
            }
        }
    }

    class Factory(private val store: DiamondVaultStore) : DataSource.Factory {
        override fun createDataSource(): DataSource = DiamondVaultDataSource(store)
    }
}

/*
 * Exercises DiamondVaultStore's import checks. A stream whose SHA-256 differs from the expected
 * one, or one that runs past its size limit, throws and leaves no record and no file. A matching
 * 7-byte import round-trips and can be deleted only once.
 */
package com.jalrirel.music.player.vault

import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.security.MessageDigest
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import start.Host

@RunWith(RobolectricTestRunner::class)
class DiamondVaultStoreTest {
    @Test
    fun refusesAWrongHashAndAnOversizedStreamLeavingNothingAndDeletesOnce() {
        Host.prepare()
        val app = RuntimeEnvironment.getApplication()
        val store = DiamondVaultStore.open(app)
        val bytes = "diamond".toByteArray()
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }
        fun request(sha256: String? = null) = DiamondVaultStore.ImportRequest("a.wav", "audio/wav", expectedSha256 = sha256)
        assertThrows(DiamondVaultIntegrityException::class.java) { store.import(bytes.inputStream(), request("0".repeat(64))) }
        // "diamond" is 7 bytes, so a limit of 6 makes SizeLimitedInputStream fail mid-import while
        // 7 lets it through; the digest is passed in upper-case hex and still matches.
        assertThrows(IOException::class.java) { store.import(SizeLimitedInputStream(bytes.inputStream(), 6), request()) }
        assertTrue(store.list().isEmpty() && File(app.filesDir, "diamond_vault").walk().none(File::isFile))

        val record = store.import(SizeLimitedInputStream(bytes.inputStream(), 7), request(sha))
        assertArrayEquals(bytes, store.openStream(record).readBytes())
        assertTrue(store.delete(record))
        assertFalse(store.delete(record))
        // After deletion openStream throws FileNotFoundException, and the second delete above
        // returns false.
        assertThrows(FileNotFoundException::class.java) { store.openStream(record) }
    }
}

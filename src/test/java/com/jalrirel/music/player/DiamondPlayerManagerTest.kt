/*
 * Runs the app under Robolectric through its BishikiNative bridge and checks each outcome on two
 * sides: the state the page receives, awaited with PlayerHost.awaitState, and the media session's
 * Player, awaited with PlayerHost.awaitSession. Every test first opens a screen with the station
 * marked up, then calls bridge methods and waits for matching state. The radio test changes
 * JVM-wide system properties and the server's stationUp flag, and restores both in finally. The
 * vault test inspects and then empties the app's diamond_vault folder.
 */
package com.jalrirel.music.player

import android.app.Activity
import androidx.media3.common.Player
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.jalrirel.music.player.data.NativeFidelityProbe
import com.jalrirel.music.player.vault.DiamondVaultStore
import com.jalrirel.music.player.vault.DiamondVaultTransportException
import java.io.File
import java.net.URI
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.Host
import start.PlayerHost

@RunWith(RobolectricTestRunner::class)
class DiamondPlayerManagerTest {
    private val wav = "https://station.example/media/standin-tone.wav"

    private fun screen(): Activity {
        Host.server.stationUp = true
        Host.prepare()
        return Host.launch().get().also(Host::pageLoaded)
    }

    /**
     * Waits for a state whose mode is the lowercased argument and that is playing, so
     * radio(screen, "HLS") returns once mode reads "hls".
     */
    private fun radio(screen: Activity, mode: String): JSONObject {
        Host.call(screen, "BishikiNative", "playGtaRadio", mode)
        return PlayerHost.awaitState { it.getString("mode") == mode.lowercase() && it.getBoolean("playing") }
    }

    /** The session's player plays [uri]. */
    private fun playing(session: Player, uri: String) =
        PlayerHost.awaitSession(session) { it.isPlaying && it.currentMediaItem?.localConfiguration?.uri.toString() == uri }

    @Test
    fun radioPlaysTheStationsWavFromItsOffsetAndItsHlsStream() {
        // AlchemyStandIn.setting looks up standin.<key> system properties before its settings
        // file, and its now-playing reply reads these two keys on every request, so the station
        // reports 1500 ms into the WAV and 4000 ms into the HLS loop.
        System.setProperty("standin.station.currentOffsetMs", "1500")
        System.setProperty("standin.station.positionInLoopMs", "4000")
        try {
            val screen = screen()
            val session = PlayerHost.session()
            val state = radio(screen, "wav")
            assertEquals(listOf("Stand-in Tone", "16-bit · 44.1 kHz · WAV Direct", "Playing GTA Radio"),
                listOf("title", "fidelity", "status").map(state::getString))
            assertTrue(playing(session, wav).currentPosition in 1_500L until 5_000L)
            assertEquals(5_000L, session.duration)

            assertEquals("-- bit · 44.1 kHz · AAC-LC", radio(screen, "HLS").getString("fidelity"))
            // With the default four-second segments at 44.1 kHz, each segment holds 172 AAC frames
            // (172 × 1024 / 44100 ≈ 3.994 s), so a 4000 ms loop position falls just inside the
            // second of the three segments.
            assertTrue(playing(session, "https://station.example/hls/main.m3u8").currentPosition >= 4_000L)

            Host.server.stationUp = false
            Host.call(screen, "BishikiNative", "playGtaRadio", "wav")
            PlayerHost.awaitState { it.getString("status") == "GTA Radio is temporarily unavailable." }
        } finally {
            // The server flag and the system properties outlive this test, so they are put back
            // even when an assertion above fails.
            Host.server.stationUp = true
            System.clearProperty("standin.station.currentOffsetMs")
            System.clearProperty("standin.station.positionInLoopMs")
        }
    }

    @Test
    fun playPauseTogglesTheConnectedPlayer() {
        val screen = screen()
        val session = PlayerHost.session()
        radio(screen, "wav")
        // radio() left playback on, so the first toggle must pause and the second resume; each
        // round checks the page state and then both playWhenReady and isPlaying on the session.
        for (on in listOf(false, true)) {
            Host.call(screen, "BishikiNative", "toggleDiamondPlayback")
            PlayerHost.awaitState { it.getBoolean("playing") == on }
            PlayerHost.awaitSession(session) { it.playWhenReady == on && it.isPlaying == on }
        }
    }

    @Test
    fun scanSetsTheStatusOfAnUnknownCodeAndStartsACapsulesImportThatLocalHostsStop() {
        val screen = screen()
        GmsBarcodeScanning.show("https://station.example/now")
        Host.call(screen, "BishikiNative", "scanDiamondHandoff")
        PlayerHost.awaitState { it.getString("status") == "The scanned code is not a valid Diamond WAV handoff." }

        val track = JSONObject().put("", "t").put("title", "Tone").put("source", wav)
        GmsBarcodeScanning.show("sonyatv-diamond://open?capsule=" +
            PlayerHost.capsule(JSONObject().put("mediaId", "t").put("tracks", JSONArray().put(track))))
        Host.call(screen, "BishikiNative", "scanDiamondHandoff")
        PlayerHost.awaitState { it.getString("status") == "The protected audio import could not be completed." }
        assertTrue("Importing protected audio into the encrypted vault..." in PlayerHost.statuses())
        val store = DiamondVaultStore.open(screen)
        // ingestHttps refuses the same URL with a transport exception: station.example lies under
        // the reserved .example domain, a special-use name in the message's terms, and the refusal
        // leaves the store empty.
        val refused = assertThrows(DiamondVaultTransportException::class.java) {
            store.ingestHttps(DiamondVaultStore.HttpsImportRequest(URI(wav), DiamondVaultStore.ImportRequest("t.wav", "audio/wav")))
        }
        assertEquals("Private and special-use media hosts are not accepted", refused.message)
        assertTrue(store.list().isEmpty())
    }

    @Test
    fun vaultStoresEncryptedProbesPlaysThroughTheSessionAndClears() {
        val screen = screen()
        val session = PlayerHost.session()
        // With the default settings the tone is 5 s of 16-bit stereo at 44.1 kHz, so this is a
        // 44-byte header plus 882,000 data bytes, imported from memory rather than over https.
        val audio = URL(wav).readBytes()
        val store = DiamondVaultStore.open(screen)
        val record = store.import(audio.inputStream(), DiamondVaultStore.ImportRequest("vault-tone.wav", "audio/wav"))
        val files = File(screen.filesDir, "diamond_vault").walk().filter(File::isFile).toList()
        assertEquals(2, files.size)
        // ISO-8859-1 maps every byte to one char, so these contains checks are raw byte searches:
        // neither file may hold the WAVE marker, the file name, or 64 sample bytes taken from
        // offset 1000, past the header.
        files.forEach { file ->
            val stored = String(file.readBytes(), Charsets.ISO_8859_1)
            assertFalse(stored.contains("WAVE") || stored.contains("vault-tone") || stored.contains(String(audio, 1000, 64, Charsets.ISO_8859_1)))
        }
        val probed = NativeFidelityProbe.inspect(store.openStream(record), record.mimeType, record.fileName)!!
        assertEquals(listOf(16, 44_100, 2), listOf(probed.bitDepth, probed.sampleRate, probed.channels))

        PlayerHost.vaultImported(screen, record.id, "Vault Tone", probed.bitDepth, probed.sampleRate)
        Host.call(screen, "BishikiNative", "playEncryptedDiamondAudio")
        val state = PlayerHost.awaitState { it.getString("mode") == "vault" && it.getBoolean("playing") }
        assertEquals("16-bit · 44.1 kHz · Encrypted Vault", state.getString("fidelity"))
        assertEquals(5_000L, playing(session, "diamond-vault://media/${record.id}").duration)

        Host.call(screen, "BishikiNative", "clearEncryptedDiamondAudio")
        assertFalse(PlayerHost.awaitState { it.getString("status") == "Encrypted audio removed." }.getBoolean("vaultReady"))
        PlayerHost.awaitSession(session) { it.playbackState == Player.STATE_IDLE }
        assertNull(store.find(record.id))
        assertTrue(File(screen.filesDir, "diamond_vault").walk().none(File::isFile))
    }
}

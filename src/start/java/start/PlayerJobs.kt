// The Diamond Player's jobs from the start, on the Bitcoin page's player controls:
// -Djob=PlayerJobs.radio | toggle | scan | vault | calls
package start

import android.app.Activity
import androidx.media3.common.Player
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.jalrirel.music.player.data.DiamondCapsule
import com.jalrirel.music.player.data.NativeFidelityProbe
import com.jalrirel.music.player.vault.DiamondVaultStore
import com.jalrirel.music.player.vault.SizeLimitedInputStream
import java.io.File
import java.net.URI
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each public function is a job that `StartWallet` calls by reflection through `INSTANCE`, passing
 * the screen the launcher opened. Every job first marks the station up and loads the page.
 */
object PlayerJobs {
    /**
     * The one audio address the jobs play, read directly with `URL`, probe and hand to the vault's
     * HTTPS import.
     */
    private const val WAV = "https://station.example/media/standin-tone.wav"

    /** The station is on the air and the page has loaded. */
    private fun ready(screen: Activity) {
        // `radio` later sets this to false, to see which status the page shows once the station
        // stops answering.
        Host.server.stationUp = true
        Host.pageLoaded(screen)
    }

    /**
     * The arguments are spread, so the bridge method gets them as separate values in the order
     * given.
     */
    private fun player(screen: Activity, method: String, vararg args: Any) {
        Host.call(screen, "BishikiNative", method, *args)
    }

    /**
     * Reads four keys with `getString` and `getBoolean`, so a state that lacks any of them throws
     * instead of printing.
     */
    private fun show(what: String, state: JSONObject) =
        println("$what: ${state.getString("status")} | ${state.getString("title")} | ${state.getString("fidelity")} | playing ${state.getBoolean("playing")}")

    private fun session(session: Player) = println("  session player: ${session.currentMediaItem?.localConfiguration?.uri} " +
        "state ${session.playbackState} playWhenReady ${session.playWhenReady} at ${session.currentPosition} of ${session.duration} ms")

    fun radio(screen: Activity) {
        ready(screen)
        val session = PlayerHost.session()
        // Both properties are set before either play call, so the WAV and the HLS modes start from
        // the same offset of 1500 ms and a loop position of 4000 ms.
        System.setProperty("standin.station.currentOffsetMs", "1500")
        System.setProperty("standin.station.positionInLoopMs", "4000")
        // WAV first, then HLS, on one session. The session wait needs a `mediaId` starting with
        // "gtarad-" plus the mode, so an item still left from the previous mode cannot end it.
        for (mode in listOf("wav", "hls")) {
            player(screen, "playGtaRadio", mode)
            show("Radio $mode", PlayerHost.awaitState { it.getString("mode") == mode && it.getBoolean("playing") })
            session(PlayerHost.awaitSession(session) { it.isPlaying && it.currentMediaItem!!.mediaId.startsWith("gtarad-$mode") })
        }
        Host.server.stationUp = false
        // With the station down, a new WAV request is made. The wait ends on the first last-held
        // state whose status is not the connecting message, and that state is printed.
        player(screen, "playGtaRadio", "wav")
        show("Station down", PlayerHost.awaitState { it.getString("status") != "Connecting to GTA Radio..." })
    }

    fun toggle(screen: Activity) {
        ready(screen)
        val session = PlayerHost.session()
        player(screen, "playGtaRadio", "wav")
        show("Radio", PlayerHost.awaitState { it.getBoolean("playing") })
        // Starting from playing, the first toggle must report `playing` false and the second true.
        // The session is printed without waiting, so it shows what the session holds at that
        // moment.
        for (playing in listOf(false, true)) {
            player(screen, "toggleDiamondPlayback")
            show("Play / pause", PlayerHost.awaitState { it.getBoolean("playing") == playing })
            session(session)
        }
    }

    fun scan(screen: Activity) {
        ready(screen)
        // A plain https address with no capsule is scanned first, and `awaitState { true }` prints
        // whatever state the page holds last.
        GmsBarcodeScanning.show("https://station.example/now")
        player(screen, "scanDiamondHandoff")
        show("Scanned https://station.example/now", PlayerHost.awaitState { true })
        val track = JSONObject().put("", "t").put("title", "Tone").put("source", WAV)
        // The capsule is wrapped in the handoff scheme's `open` link, so the second scan goes down
        // the import path.
        val code = "sonyatv-diamond://open?capsule=" + PlayerHost.capsule(JSONObject().put("mediaId", "t").put("tracks", JSONArray().put(track)))
        GmsBarcodeScanning.show(code)
        player(screen, "scanDiamondHandoff")
        // Waits until the status stops starting with "Importing", then prints every distinct
        // status the page was shown, in order.
        show("Scanned $code", PlayerHost.awaitState { !it.getString("status").startsWith("Importing") })
        println("  statuses: ${PlayerHost.statuses()}")
        // Calls the vault's HTTPS ingest on WAV directly and prints what it throws, or null.
        val refused = runCatching {
            DiamondVaultStore.open(screen).ingestHttps(DiamondVaultStore.HttpsImportRequest(URI(WAV), DiamondVaultStore.ImportRequest("t.wav", "audio/wav")))
        }.exceptionOrNull()
        println("  the import's download of $WAV: $refused")
    }

    fun vault(screen: Activity) {
        ready(screen)
        val session = PlayerHost.session()
        // The audio is fetched directly and imported from memory, so this job does not depend on
        // the HTTPS import.
        val audio = URL(WAV).readBytes()
        val store = DiamondVaultStore.open(screen)
        val record = store.import(audio.inputStream(), DiamondVaultStore.ImportRequest("vault-tone.wav", "audio/wav"))
        File(screen.filesDir, "diamond_vault").walk().filter(File::isFile).forEach {
            // ISO-8859-1 maps each byte to one char, so searching for "WAVE" and the file name
            // tests whether either appears as plain text in the stored files.
            val text = String(it.readBytes(), Charsets.ISO_8859_1)
            println("On disk ${it.name}: ${it.length()} bytes, holds WAVE ${text.contains("WAVE")}, the name ${text.contains("vault-tone")}")
        }
        // The stream is opened back through the store. The `!!` ends the job if the probe returns
        // null.
        val probed = NativeFidelityProbe.inspect(store.openStream(record), record.mimeType, record.fileName)!!
        println("Probed: $probed")
        // Writes the probed bit depth and sample rate into the preferences, as the player's import
        // would, before the page asks to play the vault record.
        PlayerHost.vaultImported(screen, record.id, "Vault Tone", probed.bitDepth, probed.sampleRate)
        player(screen, "playEncryptedDiamondAudio")
        show("Vault", PlayerHost.awaitState { it.getString("mode") == "vault" && it.getBoolean("playing") })
        // Waits only for `STATE_READY` on the session, not for playback to be running.
        session(PlayerHost.awaitSession(session) { it.playbackState == Player.STATE_READY })
        player(screen, "clearEncryptedDiamondAudio")
        show("Cleared", PlayerHost.awaitState { !it.getBoolean("vaultReady") })
        // After clearing, this prints `find` for the record's id and the count of files still
        // under the vault folder.
        println("  record left: ${store.find(record.id)}, files left: ${File(screen.filesDir, "diamond_vault").walk().count(File::isFile)}")
        session(session)
    }

    fun calls(screen: Activity) {
        ready(screen)
        // Track "a" uses https and track "b" plain http, so the printed URIs show which sources
        // each accepted capsule keeps.
        val tracks = JSONArray().put(JSONObject().put("", "a").put("title", "A").put("source", WAV))
            .put(JSONObject().put("", "b").put("title", "B").put("source", "http://station.example/b.wav"))
        val capsule = PlayerHost.capsule(JSONObject().put("mediaId", "a").put("tracks", tracks))
        // The same capsule is tried behind three prefixes, the handoff scheme and two https hosts.
        // Each prints the track ids and URIs, or null where it is not accepted.
        for (code in listOf("sonyatv-diamond://open?capsule=", "https://station.example/p?diamond=", "https://localhost/p?diamond=")) {
            println("Capsule $code…: ${DiamondCapsule.fromScannedText(code + capsule)?.album?.tracks?.map { it.id + " " + it.remoteUri }}")
        }
        val imported = DiamondCapsule.parse(capsule)!!
        // "x" is not a track in the capsule.
        println("selectOnly a: ${DiamondCapsule.selectOnly(imported, "a")?.album?.id}, selectInAlbum x: ${DiamondCapsule.selectInAlbum(imported, "x")}")
        println("Probe WAV: ${NativeFidelityProbe.inspect(URL(WAV).openStream())}")
        val store = DiamondVaultStore.open(screen)
        // An expected hash that "abc" does not hash to. The record count printed after each failed
        // import shows whether the failure left a record.
        val wrongHash = DiamondVaultStore.ImportRequest("a.wav", "audio/wav", expectedSha256 = "0".repeat(64))
        println("Wrong hash: ${runCatching { store.import("abc".byteInputStream(), wrongHash) }.exceptionOrNull()}; records ${store.list().size}")
        // Four bytes against a 3-byte limit, with no expected hash, so only the size limit can
        // refuse this import.
        val oversized = runCatching { store.import(SizeLimitedInputStream("abcd".byteInputStream(), 3), wrongHash.copy(expectedSha256 = null)) }
        println("Over a 3-byte limit: ${oversized.exceptionOrNull()}; records ${store.list().size}")
        val record = store.import("abc".byteInputStream(), DiamondVaultStore.ImportRequest("b.wav", "audio/wav"))
        // Deletes the same record twice and prints both results.
        println("Stored ${record.id} (sha256 ${record.sha256}); deleted ${store.delete(record)}, again ${store.delete(record)}")
    }
}

// Host part for the Diamond Player: the device's clock while the player works, the media
// session seen from a second controller (what the session's ExoPlayer holds), the player state the
// page got, and codes for the camera scanner stand-in. Runs and tests use it.
package start

import android.content.ComponentName
import android.content.Context
import android.os.Looper
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.jalrirel.music.player.PlaybackService
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.util.Base64
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object PlayerHost {
    /**
     * Runs the main thread, the clock going on by 1 ms a round (the player's thread waits on it), until
     * [done] holds. A slow clock: this host's audio track takes a WAV's sound at once, so a faster
     * one would run the station's short track to its end while a run or test looks at it.
     */
    fun <T : Any> await(what: String, done: () -> T?): T {
        // The deadline is 20 s of wall time, not of the idled device clock.
        val deadline = System.currentTimeMillis() + 20_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
            // done() is checked before the deadline, so a result in the last round still counts.
            done()?.let { return it }
            check(System.currentTimeMillis() < deadline) { "Timed out waiting for $what" }
            // Sleeping between rounds gives the player's own thread time to work.
            Thread.sleep(10)
        }
    }

    /** The player state the page holds last, once [check] holds for it. */
    fun awaitState(check: (JSONObject) -> Boolean): JSONObject = await("the player state") {
        // Only the latest state is tested. An earlier state that matched but has since been
        // replaced does not satisfy [check].
        Host.calls().lastOrNull { it.function == "bishikiPlayerStateChanged" }?.payload?.takeIf(check)
    }

    /** Every status the page was shown, in order. */
    fun statuses(): List<String> =
        Host.calls().filter { it.function == "bishikiPlayerStateChanged" }.map { it.payload.getString("status") }.distinct()

    /** A second controller on the app's media session: it sees what the session's player holds. */
    fun session(): MediaController {
        val app = RuntimeEnvironment.getApplication()
        val future = MediaController.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        // get() runs only once the future is done, so it never blocks the main thread that the
        // connection needs.
        return await("the media session") { future.takeIf { it.isDone }?.get() }
    }

    fun awaitSession(session: Player, check: (Player) -> Boolean): Player = await("the session player") { session.takeIf(check) }

    /** A capsule as the player's handoff carries it: base64url of the raw-deflated JSON. */
    fun capsule(json: JSONObject): String {
        val bytes = ByteArrayOutputStream()
        // With nowrap true, the output is raw deflate with no zlib header. use() closes the
        // stream, which finishes the deflate before the bytes are read.
        DeflaterOutputStream(bytes, Deflater(Deflater.DEFAULT_COMPRESSION, true)).use { it.write(json.toString().toByteArray()) }
        // The URL-safe alphabet with no '=' padding, so the capsule fits in a query string
        // unescaped.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes.toByteArray())
    }

    /**
     * What the player's import leaves once its download is in the vault (that download cannot run
     * here: every address is local): its preferences name the record, its title and fidelity.
     */
    fun vaultImported(context: Context, id: String, title: String, bitDepth: Int, sampleRate: Int) {
        // commit() writes synchronously, so the player sees the record as soon as it is asked to
        // play.
        context.getSharedPreferences("diamond_player_prefs", Context.MODE_PRIVATE).edit()
            .putString("vault_id", id).putString("vault_title", title).putString("vault_mime", "audio/wav")
            .putInt("vault_bit_depth", bitDepth).putInt("vault_sample_rate", sampleRate).commit()
    }
}

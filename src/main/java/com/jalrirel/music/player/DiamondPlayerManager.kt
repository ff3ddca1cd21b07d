/*
 * Plays two kinds of audio through a Media3 MediaController bound to PlaybackService: a live
 * station stream described by a JSON endpoint, and one encrypted local file imported from a
 * scanned code. The public commands post their blocking network and vault work to a single worker
 * thread, so those jobs run one at a time in submission order, and every controller call is moved
 * onto the main thread. Volatile fields hold the display state, and SharedPreferences remember the
 * one stored vault record. Changes are pushed to the host as a JSON snapshot through
 * onStateChanged. connect has to finish before playback commands can act, and release ends both
 * the controller and the worker.
 */
package com.jalrirel.music.player

import android.content.ComponentName
import android.content.Context
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.jalrirel.music.player.data.DiamondCapsule
import com.jalrirel.music.player.data.DiamondImport
import com.jalrirel.music.player.data.NativeFidelityProbe
import com.jalrirel.music.player.data.ProbedNativeFidelity
import com.jalrirel.music.player.vault.DiamondVaultRecord
import com.jalrirel.music.player.vault.DiamondVaultStore
import com.google.common.util.concurrent.ListenableFuture
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.json.JSONObject
import java.net.URI
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

/**
 * The player listener keeps the playing flag and title in step with the session and reloads a
 * radio stream that ends. onStateChanged runs only on the main thread, and only while the activity
 * is neither finishing nor destroyed.
 */
internal class DiamondPlayerManager(
    private val activity: FragmentActivity,
    private val onStateChanged: (JSONObject) -> Unit
) : Player.Listener {
    private companion object {
        /**
         * The preferences hold at most one vault record's id and its display metadata. Bit depth
         * and sample rate are written as 0 when they are unknown, and every reader treats 0 as
         * missing.
         */
        private const val PLAYER_PREFS = "diamond_player_prefs"
        private const val KEY_VAULT_ID = "vault_id"
        private const val KEY_VAULT_TITLE = "vault_title"
        private const val KEY_VAULT_ARTIST = "vault_artist"
        private const val KEY_VAULT_MIME = "vault_mime"
        private const val KEY_VAULT_BIT_DEPTH = "vault_bit_depth"
        private const val KEY_VAULT_SAMPLE_RATE = "vault_sample_rate"
        /**
         * HLS and WAV are the radio modes, and only those two are reloaded when playback ends.
         * VAULT marks local playback, and clearVault stops the player only in that mode.
         */
        private const val MODE_NONE = "none"
        private const val MODE_HLS = "hls"
        private const val MODE_WAV = "wav"
        private const val MODE_VAULT = "vault"
        private const val STATION_NOW_URL = "https://station.example/api/station/main/now"
    }

    /**
     * This single thread serializes imports, station fetches and vault reads. After release calls
     * shutdownNow, a later execute call throws RejectedExecutionException.
     */
    private val worker = Executors.newSingleThreadExecutor()
    private val prefs = activity.getSharedPreferences(PLAYER_PREFS, Context.MODE_PRIVATE)
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * The controller is null until connect's future succeeds and null again after release. Methods
     * that need it report that the service is still connecting and do not queue the command.
     */
    @Volatile private var controller: MediaController? = null
    @Volatile private var playerMode = MODE_NONE
    @Volatile private var title = "Diamond Player ready"
    @Volatile private var fidelity = "-- bit · -- kHz"
    @Volatile private var status = "Ready"
    @Volatile private var playing = false
    /**
     * This flag is set just before a reload in onPlaybackStateChanged and cleared in playRadio's
     * finally block, whether or not the reload worked. Repeated ENDED events therefore start at
     * most one fetch at a time.
     */
    @Volatile private var reconnectingRadio = false

    fun connect() {
        // A second call does nothing while a future is stored, even if that connection failed.
        // Only release clears the future so that connect can try again.
        if (controllerFuture != null) return
        val token = SessionToken(activity, ComponentName(activity, PlaybackService::class.java))
        val future = MediaController.Builder(activity, token).buildAsync()
        controllerFuture = future
        // The callback runs on the main executor after the future completes, so get() does not
        // block. The listener is registered there, on the main thread.
        future.addListener({
            runCatching { future.get() }
                .onSuccess {
                    controller = it
                    it.addListener(this)
                    playing = it.isPlaying
                    status = "Ready"
                    notifyState()
                }
                .onFailure {
                    status = "Playback service unavailable"
                    notifyState()
                }
        }, ContextCompat.getMainExecutor(activity))
    }

    /**
     * The listener is removed first so no callbacks arrive after release. releaseFuture either
     * cancels a pending connection or releases a connected controller, and shutdownNow interrupts
     * any running worker job.
     */
    fun release() {
        controller?.removeListener(this)
        controller = null
        controllerFuture?.let(MediaController::releaseFuture)
        controllerFuture = null
        worker.shutdownNow()
    }

    fun scanDiamondCapsule() {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE, Barcode.FORMAT_DATA_MATRIX)
            .enableAutoZoom()
            .build()
        GmsBarcodeScanning.getClient(activity, options)
            .startScan()
            .addOnSuccessListener { barcode ->
                val imported = DiamondCapsule.fromScannedText(barcode.rawValue)
                if (imported == null) {
                    status = "The scanned code is not a valid Diamond WAV handoff."
                    notifyState()
                } else {
                    importCapsule(imported)
                }
            }
            .addOnFailureListener {
                status = "The Diamond handoff could not be scanned."
                notifyState()
            }
    }

    /**
     * The status is posted at once and the work then runs on the worker: pick the track, check it,
     * store it encrypted, probe its format, save the metadata, drop the previous record, and play
     * it if autoplay is set.
     */
    fun importCapsule(imported: DiamondImport) {
        status = "Importing protected audio into the encrypted vault..."
        notifyState()
        worker.execute {
            try {
                val track = imported.album.tracks.firstOrNull { it.id == imported.selectedTrackId }
                    ?: error("The selected Diamond track is missing.")
                // The URI constructor throws on a malformed string, and the catch below turns that
                // into the generic failure status.
                val source = track.remoteUri?.let(::URI) ?: error("The Diamond handoff has no secure media source.")
                // A relative URI has a null scheme, and the nullable equals then returns false, so
                // the check fails.
                require(source.scheme.equals("https", ignoreCase = true)) { "Only HTTPS Diamond media can be imported." }
                require(track.mediaType.orEmpty().startsWith("audio/")) { "This wallet accepts audio handoffs only." }
                val store = DiamondVaultStore.open(activity)
                // The old id is read before ingesting so that the earlier record can be deleted
                // once the new one has been saved.
                val previousId = prefs.getString(KEY_VAULT_ID, null)
                val record = store.ingestHttps(
                    DiamondVaultStore.HttpsImportRequest(
                        source = source,
                        media = DiamondVaultStore.ImportRequest(
                            fileName = vaultFileName(track.title, track.mediaType),
                            mimeType = track.mediaType ?: MimeTypes.AUDIO_WAV,
                            durationMs = track.durationMs
                        )
                    )
                )
                // The probed values win over the handoff's metadata when the stream can be inspected.
                val probed: ProbedNativeFidelity? = runCatching {
                    NativeFidelityProbe.inspect(store.openStream(record), record.mimeType, record.fileName)
                }.getOrNull()
                // A probe that reads a WAVE or FLAC header replaces both values. The handoff's
                // values are used when the probe throws or recognises no format.
                val bitDepth = if (probed != null) probed.bitDepth else track.bitDepth
                val sampleRate = if (probed != null) probed.sampleRate else track.sampleRate
                // apply updates the in-memory values at once, so the playVault job that autoplay
                // queues already reads the new id and metadata.
                prefs.edit()
                    .putString(KEY_VAULT_ID, record.id)
                    .putString(KEY_VAULT_TITLE, track.title)
                    .putString(KEY_VAULT_ARTIST, track.artist)
                    .putString(KEY_VAULT_MIME, record.mimeType)
                    .putInt(KEY_VAULT_BIT_DEPTH, bitDepth ?: 0)
                    .putInt(KEY_VAULT_SAMPLE_RATE, sampleRate ?: 0)
                    .apply()
                // Deletion happens only after the preferences point at the new record, and it is
                // skipped when the store returns the same id again.
                if (!previousId.isNullOrBlank() && previousId != record.id) {
                    store.find(previousId)?.let(store::delete)
                }
                title = track.title
                // For example, 24 and 96000 give "24-bit · 96 kHz · Encrypted WAV".
                fidelity = fidelityText(bitDepth, sampleRate, "Encrypted WAV")
                status = "Protected audio imported into the local encrypted vault."
                notifyState()
                // playVault queues a second job on the same worker, and it starts after this
                // import job returns.
                if (imported.autoplay) playVault()
            } catch (e: Exception) {
                status = "The protected audio import could not be completed."
                notifyState()
            }
        }
    }

    fun playRadio(mode: String) {
        // A case-insensitive "wav" picks WAV, and any other string picks HLS: "WAV" gives wav and
        // "mp3" gives hls.
        val requestedMode = if (mode.equals(MODE_WAV, ignoreCase = true)) MODE_WAV else MODE_HLS
        status = "Connecting to GTA Radio..."
        notifyState()
        worker.execute {
            try {
                val station = stationNow()
                val track = station.getJSONObject("currentTrack")
                // Each branch pairs the media item with its start offset, and a negative offset is
                // clamped to 0. A missing required JSON field makes getJSONObject or getString
                // throw, which lands in the catch.
                val media = if (requestedMode == MODE_WAV) {
                    radioMediaItem(
                        "gtarad-wav-${track.getString("id")}",
                        track.getString("audioUrl"),
                        track.optString("mediaType", MimeTypes.AUDIO_WAV),
                        track.optString("title", "GTA Radio"),
                        track.optString("programBlock", "GTARAD · GTA VI Radio")
                    ) to station.optLong("currentOffsetMs", 0).coerceAtLeast(0)
                } else {
                    val hls = station.getJSONObject("transport").getJSONObject("hls")
                    radioMediaItem(
                        "gtarad-hls-${hls.optString("scheduleVersion")}",
                        hls.getString("url"),
                        MimeTypes.APPLICATION_M3U8,
                        track.optString("title", "GTA Radio"),
                        track.optString("programBlock", "GTARAD · GTA VI Radio")
                    ) to station.optLong("positionInLoopMs", 0).coerceAtLeast(0)
                }
                title = track.optString("title", "GTA Radio")
                fidelity = if (requestedMode == MODE_WAV) {
                    fidelityText(
                        track.optInt("nativeBitDepth").takeIf { it > 0 },
                        track.optInt("sampleRate").takeIf { it > 0 },
                        "WAV Direct"
                    )
                } else {
                    val hls = station.getJSONObject("transport").getJSONObject("hls")
                    // HLS has no bit depth, so a sampleRate of 44100 with no codec gives "-- bit ·
                    // 44.1 kHz · AAC-LC".
                    fidelityText(null, hls.optInt("sampleRate").takeIf { it > 0 }, hls.optString("codec", "AAC-LC"))
                }
                // The mode is set before the item is loaded so that an ENDED event from this
                // stream is seen as radio. The state is reported by setMediaItem on the main
                // thread.
                playerMode = requestedMode
                status = "Playing GTA Radio"
                setMediaItem(media.first, media.second)
            } catch (e: Exception) {
                status = "GTA Radio is temporarily unavailable."
                notifyState()
            } finally {
                reconnectingRadio = false
            }
        }
    }

    fun playVault() {
        status = "Opening encrypted audio..."
        notifyState()
        worker.execute {
            try {
                // The record is null when no id is stored, when the id is blank, or when the store
                // no longer has that record.
                val record = storedVaultRecord() ?: error("No encrypted audio is stored.")
                val media = MediaItem.Builder()
                    .setMediaId("diamond-vault-${record.id}")
                    .setUri(record.playbackUri)
                    .setMimeType(record.mimeType)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(prefs.getString(KEY_VAULT_TITLE, record.fileName).orEmpty())
                            .setArtist(prefs.getString(KEY_VAULT_ARTIST, "Diamond Player").orEmpty())
                            .setAlbumTitle("Diamond Encrypted Vault")
                            .build()
                    ).build()
                // The stored title is used when there is one, and the record's file name
                // otherwise.
                title = prefs.getString(KEY_VAULT_TITLE, record.fileName).orEmpty()
                fidelity = fidelityText(prefs.getInt(KEY_VAULT_BIT_DEPTH, 0).takeIf { it > 0 }, prefs.getInt(KEY_VAULT_SAMPLE_RATE, 0).takeIf { it > 0 }, "Encrypted Vault")
                playerMode = MODE_VAULT
                status = "Playing from encrypted local storage"
                setMediaItem(media, 0)
            } catch (e: Exception) {
                status = "No encrypted Diamond audio is ready for playback."
                notifyState()
            }
        }
    }

    /**
     * The toggle runs on the main thread, where the controller's callbacks are also delivered.
     */
    fun togglePlayback() {
        activity.runOnUiThread {
            val player = controller ?: run {
                status = "Playback service is still connecting."
                notifyState()
                return@runOnUiThread
            }
            if (player.isPlaying) player.pause() else player.play()
        }
    }

    fun clearVault() {
        worker.execute {
            val id = prefs.getString(KEY_VAULT_ID, null)
            val removed = runCatching {
                // The result is false when no id is stored or when the record is not found. When the
                // store throws, the stored id and the file are kept so the clear can be tried again.
                id?.let { DiamondVaultStore.open(activity).find(it)?.let(DiamondVaultStore.open(activity)::delete) } ?: false
            }.getOrElse {
                status = "Encrypted audio could not be removed."
                notifyState()
                return@execute
            }
            // clear() removes every key in this preferences file, and in this class that file
            // holds only vault keys.
            prefs.edit().clear().apply()
            // Radio playback keeps running; only vault playback is stopped along with the record.
            if (playerMode == MODE_VAULT) {
                activity.runOnUiThread { controller?.stop() }
                playerMode = MODE_NONE
                playing = false
            }
            title = "Diamond Player ready"
            fidelity = "-- bit · -- kHz"
            status = if (removed) "Encrypted audio removed." else "Encrypted vault is empty."
            notifyState()
        }
    }

    /**
     * vaultReady checks only that an id is stored, not that the store can still find the record.
     */
    fun stateJson(): JSONObject = JSONObject()
        .put("connected", controller != null)
        .put("playing", playing)
        .put("mode", playerMode)
        .put("title", title)
        .put("fidelity", fidelity)
        .put("status", status)
        .put("vaultReady", !prefs.getString(KEY_VAULT_ID, null).isNullOrBlank())
        .put("vaultTitle", prefs.getString(KEY_VAULT_TITLE, "").orEmpty())

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        playing = isPlaying
        notifyState()
    }

    override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
        // A null or blank title keeps the previous one, and the state is still reported either
        // way.
        mediaMetadata.title?.toString()?.takeIf { it.isNotBlank() }?.let { title = it }
        notifyState()
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // A finished radio stream is reloaded once from the station's current position.
        if (playbackState == Player.STATE_ENDED && playerMode in setOf(MODE_HLS, MODE_WAV) && !reconnectingRadio) {
            // The flag is set before the reload call, so further ENDED events are ignored until
            // playRadio's job ends.
            reconnectingRadio = true
            playRadio(playerMode)
        } else notifyState()
    }

    /**
     * When the controller is missing, the item is not loaded and is not retried. playerMode and
     * title keep the values the caller already set.
     */
    private fun setMediaItem(media: MediaItem, positionMs: Long) {
        activity.runOnUiThread {
            val player = controller ?: run {
                status = "Playback service is still connecting."
                notifyState()
                return@runOnUiThread
            }
            player.setMediaItem(media, positionMs)
            player.prepare()
            player.play()
            notifyState()
        }
    }

    private fun storedVaultRecord(): DiamondVaultRecord? = prefs.getString(KEY_VAULT_ID, null)
        ?.takeIf { it.isNotBlank() }
        ?.let(DiamondVaultStore.open(activity)::find)

    /**
     * This call blocks on the network, so it runs only inside worker jobs. A status outside
     * 200..299 throws IllegalArgumentException after the body has been read and the connection
     * closed.
     */
    private fun stationNow(): JSONObject {
        val connection = URL(STATION_NOW_URL).openConnection() as HttpsURLConnection
        connection.requestMethod = "GET"
        connection.connectTimeout = 12_000
        connection.readTimeout = 20_000
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "GTAVIDualWallet-DiamondPlayer/1.3")
        val code = connection.responseCode
        // errorStream can be null, and the body then becomes an empty string.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
        connection.disconnect()
        require(code in 200..299) { "Station service returned HTTP $code" }
        return JSONObject(body)
    }

    private fun radioMediaItem(
        mediaId: String,
        url: String,
        mimeType: String,
        trackTitle: String,
        albumTitle: String
    ): MediaItem = MediaItem.Builder()
        .setMediaId(mediaId)
        .setUri(url)
        .setMimeType(mimeType)
        .setMediaMetadata(
            MediaMetadata.Builder()
                .setTitle(trackTitle)
                .setArtist("GTA Radio")
                .setAlbumTitle(albumTitle)
                .build()
        )
        .build()

    /**
     * The snapshot is built when the main thread runs the task, so it shows the field values at
     * that moment and not at the time of the call.
     */
    private fun notifyState() {
        if (!activity.isFinishing && !activity.isDestroyed) {
            activity.runOnUiThread { onStateChanged(stateJson()) }
        }
    }

    private fun vaultFileName(title: String, mediaType: String?): String {
        // For example, "My Song (Live)!" becomes "my-song-live-", then "my-song-live" after
        // trimming. A title made only of symbols or non-ASCII letters ends up empty and falls back
        // to "diamond-audio".
        val base = title.lowercase(Locale.US).replace(Regex("[^a-z0-9._-]+"), "-").trim('-', '.').take(80).ifBlank { "diamond-audio" }
        // The FLAC type maps to flac and the MPEG type to mp3. Any other type, including null,
        // maps to wav.
        val extension = when {
            mediaType.equals(MimeTypes.AUDIO_FLAC, ignoreCase = true) -> "flac"
            mediaType.equals(MimeTypes.AUDIO_MPEG, ignoreCase = true) -> "mp3"
            else -> "wav"
        }
        return "$base.$extension"
    }

    /**
     * The three parts are joined with " · ". Whole kHz values lose their decimals, so 48000 gives
     * "48 kHz", while 44100 is formatted to one place as "44.1 kHz".
     */
    private fun fidelityText(bitDepth: Int?, sampleRate: Int?, source: String): String {
        val parts = mutableListOf<String>()
        parts += bitDepth?.let { "$it-bit" } ?: "-- bit"
        parts += sampleRate?.let {
            val kHz = it / 1000.0
            val formatted = if (kHz % 1.0 == 0.0) kHz.toInt().toString() else String.format(Locale.US, "%.1f", kHz)
            "$formatted kHz"
        } ?: "-- kHz"
        parts += source
        return parts.joinToString(" · ")
    }
}

/*
 * Turns a handoff capsule into a DiamondImport holding an Album of playable tracks; the capsule is
 * URL-safe Base64, optionally raw-deflate compressed, and wraps a JSON object. Capsules come from
 * an Intent extra, a query parameter or scanned text, and each source goes through parse. parse
 * decodes the bytes, builds a JSONObject and hands it to parseRoot. parseRoot sends recognized
 * website schemas to parseWebsiteCapsule and otherwise reads the older mediaId/tracks layout. Both
 * paths build tracks that must have HTTPS URLs on public hosts and an audio or video media type,
 * and the select and restore helpers later change an existing import's selection without parsing
 * it again.
 */
package com.jalrirel.music.player.data

import android.content.Intent
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.net.IDN
import java.net.URI
import java.util.Base64
import java.util.Locale
import java.util.zip.DataFormatException
import java.util.zip.Inflater
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses the app/web handoff capsule, keeping only public HTTPS media, artwork and page URLs.
 */
object DiamondCapsule {
    /**
     * Version assumed when the JSON has no "version" field; the legacy path accepts it alongside
     * ALBUM_VERSION.
     */
    private const val LEGACY_VERSION = 1
    private const val ALBUM_VERSION = 2
    /**
     * A single size cap (98,304) that applies three times: to the encoded string's length, to the
     * Base64-decoded bytes and to the inflated output.
     */
    private const val MAX_ENCODED_BYTES = 96 * 1024
    /**
     * When a capsule starts with this prefix, decodeCapsuleBytes strips it and inflates the
     * decoded bytes as raw deflate.
     */
    private const val RELAY_PREFIX = ""
    /**
     * The track count is checked against this limit before invalid tracks are filtered out, so an
     * array of 101 entries is rejected even if most of them would be dropped.
     */
    private const val MAX_TRACKS = 100
    private const val HANDOFF_V2_SCHEMA = "sonyatv.diamond-player.handoff/v2"
    private const val HANDOFF_V1_SCHEMA = "sonyatv.diamond-player.handoff/v1"
    private const val SCAN_V2_SCHEMA = "sonyatv.diamond-player.scan/v2"
    private const val SCAN_V1_SCHEMA = "sonyatv.diamond-player.scan/v1"
    /**
     * If the schema field is in this set, parseRoot switches to the website layout and ignores the
     * legacy mediaId/tracks reading.
     */
    private val WEBSITE_SCHEMAS = setOf(
        HANDOFF_V2_SCHEMA,
        HANDOFF_V1_SCHEMA,
        SCAN_V2_SCHEMA,
        SCAN_V1_SCHEMA
    )

    /**
     * Looks for the capsule in this order: the extra, then the data URI's "capsule" parameter,
     * then its "diamond" parameter. The first non-null value wins, even if it later fails to
     * parse.
     */
    fun fromIntent(intent: Intent?): DiamondImport? {
        if (intent == null) return null
        val encoded = intent.getStringExtra("sonyatv_capsule")
            ?: intent.data?.getQueryParameter("capsule")
            ?: intent.data?.getQueryParameter("diamond")
            ?: return null
        return parse(encoded)
    }

    fun parse(encoded: String): DiamondImport? {
        // Rejects oversized input before any decoding work starts, so a string longer than 98,304
        // characters is never Base64-decoded.
        if (encoded.isBlank() || encoded.length > MAX_ENCODED_BYTES) return null
        val bytes = decodeCapsuleBytes(encoded) ?: return null
        // Malformed UTF-8 JSON, or a top-level array instead of an object, makes the JSONObject
        // constructor throw; runCatching turns that into a null import.
        val root = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull() ?: return null
        return parseRoot(root, encoded)
    }

    private fun decodeCapsuleBytes(encoded: String): ByteArray? {
        val compressed = encoded.startsWith(RELAY_PREFIX)
        val base64 = if (compressed) encoded.removePrefix(RELAY_PREFIX) else encoded
        if (base64.isBlank()) return null
        val decodedBytes = runCatching {
            // The URL decoder expects length to be a multiple of 4, so missing padding is restored
            // first: a length of 10 gives (4 - 2) % 4 = 2 "=" characters, and a length of 12 gives
            // (4 - 0) % 4 = 0.
            val padded = base64 + "=".repeat((4 - base64.length % 4) % 4)
            Base64.getUrlDecoder().decode(padded)
        }.getOrNull() ?: return null
        if (decodedBytes.isEmpty() || decodedBytes.size > MAX_ENCODED_BYTES) return null
        if (!compressed) return decodedBytes

        // Passing true makes Inflater read raw deflate data with no zlib header or checksum,
        // matching a compressor that writes the same format.
        val inflater = Inflater(true)
        return try {
            inflater.setInput(decodedBytes)
            // This is only the starting buffer size: 1,000 decoded bytes start at 4,000, and the
            // value never exceeds the overall cap.
            val output = ByteArrayOutputStream(minOf(MAX_ENCODED_BYTES, decodedBytes.size * 4))
            val buffer = ByteArray(4096)
            while (!inflater.finished()) {
                val count = inflater.inflate(buffer)
                // inflate returns 0 when it needs more input or a dictionary; because all input is
                // already supplied, treating 0 as failure keeps the loop from spinning forever on
                // truncated data.
                if (count <= 0) return null
                // Stops a small compressed payload from expanding past the cap, and checks before
                // writing so the output never goes over the limit.
                if (output.size() + count > MAX_ENCODED_BYTES) return null
                output.write(buffer, 0, count)
            }
            output.toByteArray().takeIf { it.isNotEmpty() }
        } catch (_: DataFormatException) {
            null
        } finally {
            // Runs on every exit, including the early returns inside the loop, so the Inflater's
            // native memory is always freed.
            inflater.end()
        }
    }

    /**
     * The default capsule string lets tests call this with a JSONObject that has no encoded form;
     * parse always passes the real string through.
     */
    internal fun parseRoot(root: JSONObject, encodedCapsule: String = "test-capsule"): DiamondImport? {
        val schema = root.optString("schema").clean(100)
        val version = root.optInt("version", LEGACY_VERSION)
        if (schema in WEBSITE_SCHEMAS) {
            // Website capsules accept versions 1 through 2; a missing version counts as 1.
            if (version !in LEGACY_VERSION..ALBUM_VERSION) return null
            return parseWebsiteCapsule(root, encodedCapsule)
        }
        if (version !in setOf(LEGACY_VERSION, ALBUM_VERSION)) return null
        val mediaId = root.optString("mediaId").clean(64) ?: return null
        val programId = root.optString("programId").clean(64) ?: mediaId
        val title = root.optString("programTitle").clean(180) ?: "Diamond Direct Media"
        // Only a public HTTPS page is kept as the album's source.
        val sourcePage = safePublicPage(root.optString("sourcePage"))
        val array = root.optJSONArray("tracks") ?: return null
        // An empty array, or one with more than 100 entries, rejects the whole capsule.
        if (array.length() !in 1..MAX_TRACKS) return null

        // Invalid entries are skipped and do not fail the import. distinctBy keeps the first track
        // with each id, so duplicates later in the array are dropped.
        val tracks = buildList {
            for (index in 0 until array.length()) {
                val track = parseTrack(array.optJSONObject(index), title, index + 1) ?: continue
                add(track)
            }
        }.distinctBy { it.id }
        if (tracks.isEmpty()) return null

        val selectedIndex = root.optInt("selectedIndex", -1)
        // The selection cascade is: a selectedTrackId that exists among the parsed tracks, then
        // the track whose id equals mediaId, then selectedIndex, then the first track. For
        // example, with selectedIndex 5 and three tracks, getOrNull returns null and the first
        // track is chosen.
        val selectedTrackId = root.optString("selectedTrackId").clean(64)
            ?.takeIf { candidate -> tracks.any { it.id == candidate } }
            ?: tracks.firstOrNull { it.id == mediaId }?.id
            ?: tracks.getOrNull(selectedIndex)?.id
            ?: tracks.first().id
        // This cannot throw, because every branch of the cascade above returns the id of a track
        // in the list.
        val selectedTrack = tracks.first { it.id == selectedTrackId }
        // Cover art comes from the selected track's artwork if it has any; otherwise it comes from
        // the first track that has artwork.
        val coverArt = selectedTrack.artworkUri ?: tracks.firstNotNullOfOrNull { it.artworkUri }
        val autoplay = root.optBoolean("autoplay", true)
        val gapless = root.optBoolean("gapless", true)
        val album = Album(
            id = "sonyatv:$programId",
            title = title,
            "",
            coverArtPath = coverArt,
            tracks = tracks,
            source = AlbumSource.SonyAtvDeepLink,
            exportAllowed = tracks.any { it.exportAllowed },
            sourceUrl = sourcePage,
            System.currentTimeMillis(),
            gaplessEnabled = gapless
        )
        return DiamondImport(
            album = album,
            selectedTrackId = selectedTrackId,
            autoplay = autoplay,
            gaplessEnabled = gapless,
            capsule = encodedCapsule
        )
    }

    // Scanned text is accepted only as this app's deep link or as a public HTTPS page
    // that carries a capsule parameter.
    fun fromScannedText(value: String?): DiamondImport? {
        // Surrounding whitespace from the scanner is removed before the length check, so an input
        // made only of spaces is rejected.
        val text = value?.trim() ?: return null
        if (text.length !in 1..MAX_ENCODED_BYTES) return null
        val uri = runCatching { Uri.parse(text) }.getOrNull() ?: return null
        return when {
            // The custom scheme with host "open" is checked before https. The two branches look up
            // the query parameters in opposite orders.
            uri.scheme.equals("sonyatv-diamond", ignoreCase = true) &&
                uri.host.equals("open", ignoreCase = true) -> {
                (uri.getQueryParameter("capsule") ?: uri.getQueryParameter("diamond"))?.let(::parse)
            }
            // safePublicPage is applied to the whole text, so https links with user info, a
            // non-443 port or a private host are refused before any parameter is read.
            uri.scheme.equals("https", ignoreCase = true) &&
                safePublicPage(text) != null -> {
                (uri.getQueryParameter("diamond") ?: uri.getQueryParameter("capsule"))?.let(::parse)
            }
            else -> null
        }
    }


    // Narrows the import to the single track with mediaId.
    // Returns null when no track has that id.
    fun selectOnly(imported: DiamondImport, mediaId: String): DiamondImport? {
        // Matching uses the exact track id. The narrowed album gets an id built from the track's
        // id, so it is stored separately from the full album.
        val selected = imported.album.tracks.firstOrNull { it.id == mediaId } ?: return null
        return imported.copy(
            album = imported.album.copy(
                id = "sonyatv:${selected.id}",
                title = selected.title,
                coverArtPath = selected.artworkUri ?: imported.album.coverArtPath,
                tracks = listOf(selected),
                exportAllowed = selected.exportAllowed
            ),
            selectedTrackId = selected.id
        )
    }

    // Selects mediaId within the import; returns null when it is not one of its tracks.
    fun selectInAlbum(imported: DiamondImport, mediaId: String): DiamondImport? {
        // The album is left as it is; only the selected id changes, which keeps the whole queue
        // available for playback.
        if (imported.album.tracks.none { it.id == mediaId }) return null
        return imported.copy(selectedTrackId = mediaId)
    }

    // Restores the remembered track selection if that track is still part of the import;
    // otherwise the import's own selection is kept. The stored album id is not consulted.
    fun restoreRememberedScope(
        imported: DiamondImport,
        storedAlbumId: String,
        storedSelectedTrackId: String
    ): DiamondImport {
        // A set gives a constant-time membership test no matter how many tracks the album has.
        val trackIds = imported.album.tracks.mapTo(hashSetOf()) { it.id }
        val selected = storedSelectedTrackId.takeIf { it in trackIds }
        return imported.copy(
            selectedTrackId = selected ?: imported.selectedTrackId
        )
    }

    private fun parseWebsiteCapsule(root: JSONObject, encoded: String): DiamondImport? {
        // The queue source is chosen in this order: "queue", then "tracks", then a lone "selected"
        // object wrapped in a one-element array.
        val queue = root.optJSONArray("queue") ?: root.optJSONArray("tracks")
            ?: root.optJSONObject("selected")?.let { JSONArray().apply { put(it) } }
            ?: return null
        if (queue.length() !in 1..MAX_TRACKS) return null
        val album = root.optJSONObject("album")
        val playlist = root.optJSONObject("playlist")
        // An "album" field may be a nested object or a plain title string; only the string form is
        // read here, and the object form was read just above.
        val legacyCollection = root.opt("album") as? String
        // Collection-level values are searched in this order: root fields, then the album object,
        // then the playlist object. Each track falls back to them when it has no value of its own.
        val defaults = WebsiteDefaults(
            mediaType = root.optString("mediaType").clean(100)?.lowercase(Locale.ROOT)
                ?: album?.optString("mediaType")?.clean(100)?.lowercase(Locale.ROOT)
                ?: playlist?.optString("mediaType")?.clean(100)?.lowercase(Locale.ROOT),
            artwork = firstSafeHttps(
                root.optString("artworkUrl"),
                root.optString("artwork"),
                album?.optString("artworkUrl"),
                album?.optString("artwork"),
                playlist?.optString("artworkUrl"),
                playlist?.optString("artwork")
            ),
            creator = firstClean(
                140,
                root.optString("creator"),
                root.optString("artist"),
                album?.optString("creator"),
                album?.optString("artist"),
                playlist?.optString("creator"),
                playlist?.optString("artist")
            ),
            collection = firstClean(
                180,
                root.optString("albumTitle"),
                root.optString("playlistTitle"),
                legacyCollection,
                album?.optString("title"),
                album?.optString("name"),
                playlist?.optString("title"),
                playlist?.optString("name")
            ),
            playlistId = firstClean(64, root.optString("playlistId"), root.optString("programId"), album?.optString(""), playlist?.optString("")),
            fidelity = root.optJSONObject("fidelity") ?: album?.optJSONObject("fidelity") ?: playlist?.optJSONObject("fidelity"),
            vaultOnly = booleanOrNull(root, "vaultOnly")
                ?: booleanOrNull(album, "vaultOnly")
                ?: booleanOrNull(playlist, "vaultOnly"),
            exportAllowed = booleanOrNull(root, "exportAllowed")
                ?: booleanOrNull(root, "offlineAllowed")
                ?: booleanOrNull(album, "exportAllowed")
                ?: booleanOrNull(playlist, "exportAllowed")
        )
        val selectedIndex = root.optInt("selectedIndex", -1)
        // An explicit "selected" object takes priority. Otherwise selectedIndex picks a queue
        // entry, and an out-of-range index such as -1 falls back to entry 0.
        val selected = root.optJSONObject("selected") ?: queue.optJSONObject(
            selectedIndex.takeIf { it in 0 until queue.length() } ?: 0
        ) ?: return null
        val selectedTrackId = selected.optString("").clean(64)
        val collection = defaults.collection
            ?: firstClean(180, selected.optString("playlistTitle"), selected.optString("collection"), selected.optString("albumTitle"), selected.optString("title"))
            ?: "Diamond Direct Media"
        val tracks = buildList {
            for (index in 0 until queue.length()) {
                // Entries that fail validation are skipped with continue, so the list holds only
                // valid tracks.
                add(parseWebsiteTrack(queue.optJSONObject(index), collection, defaults, index + 1) ?: continue)
            }
        }.toMutableList()
        // A selected track that is missing from the queue is appended using selectedIndex + 1 as
        // its fallback number, or 1 when no index was given.
        if (selectedTrackId != null && tracks.none { it.id == selectedTrackId }) {
            parseWebsiteTrack(selected, collection, defaults, if (selectedIndex < 0) 1 else selectedIndex + 1)?.let(tracks::add)
        }
        val uniqueTracks = tracks.distinctBy { it.id }
        if (uniqueTracks.isEmpty()) return null

        // The selection is resolved against the deduplicated list, so an id that failed validation
        // falls through to selectedIndex and then to the first track.
        val selectedId = selectedTrackId?.takeIf { candidate -> uniqueTracks.any { it.id == candidate } }
            ?: uniqueTracks.getOrNull(selectedIndex)?.id
            ?: uniqueTracks.first().id
        // Program id sources in order: the collection-level playlist id, the selected track's
        // playlistId, the sole track's id for a one-track import, and otherwise an id derived from
        // the collection title.
        val programId = defaults.playlistId ?: selected.optString("playlistId").clean(64)
            ?: if (uniqueTracks.size == 1) selectedId else stableProgramId(collection)
        // "sourcePage" is tried first and "provenance.directUrl" is used only when it is blank;
        // whichever is used must pass the public-HTTPS check.
        val sourcePage = root.optString("sourcePage").ifBlank {
            root.optJSONObject("provenance")?.optString("directUrl").orEmpty()
        }.let(::safePublicPage)
        val selectedTrack = uniqueTracks.firstOrNull { it.id == selectedId }
        val gapless = root.optBoolean("gapless", true)
        return DiamondImport(
            album = Album(
                id = "sonyatv:$programId",
                title = collection,
                "",
                coverArtPath = selectedTrack?.artworkUri ?: defaults.artwork ?: uniqueTracks.firstNotNullOfOrNull { it.artworkUri },
                tracks = uniqueTracks,
                source = AlbumSource.SonyAtvDeepLink,
                exportAllowed = uniqueTracks.any { it.exportAllowed },
                sourceUrl = sourcePage,
                System.currentTimeMillis(),
                gaplessEnabled = gapless
            ),
            selectedTrackId = selectedId,
            autoplay = root.optBoolean("autoplay", true),
            gaplessEnabled = gapless,
            capsule = encoded
        )
    }

    private fun parseWebsiteTrack(
        track: JSONObject?,
        collection: String,
        defaults: WebsiteDefaults,
        fallbackNumber: Int
    ): Track? {
        if (track == null) return null
        val id = track.optString("").clean(64) ?: return null
        val title = track.optString("title").clean(180) ?: return null
        // The media URL is searched in the order mediaUrl, playbackUri, source, and a track with
        // none of them on a public HTTPS host is dropped.
        val source = firstSafeHttps(track.optString("mediaUrl"), track.optString("playbackUri"), track.optString("source")) ?: return null
        // An explicit type from the track or the collection defaults is preferred; the type is
        // inferred from the URL path only when none is given.
        val mediaType = firstClean(100, track.optString("mediaType"), track.optString("mimeType"), defaults.mediaType)
            ?.lowercase(Locale.ROOT) ?: inferMediaType(source)
        // Only audio and video media types are accepted.
        if (!mediaType.startsWith("audio/") && !mediaType.startsWith("video/")) return null
        val sourceFidelity = track.optJSONObject("fidelity") ?: defaults.fidelity
        // booleanOrNull also accepts strings and numbers, so "yes" or 1 count as true here, unlike
        // the strict optBoolean used in parseTrack.
        val vaultOnly = booleanOrNull(track, "vaultOnly") ?: defaults.vaultOnly ?: false
        val requestedExport = booleanOrNull(track, "exportAllowed")
            ?: booleanOrNull(track, "offlineAllowed")
            ?: defaults.exportAllowed ?: true
        return Track(
            id = id,
            title = title,
            artist = firstClean(140, track.optString("creator"), track.optString("artist"), defaults.creator) ?: "Unknown Artist",
            album = firstClean(180, track.optString("collection"), track.optString("albumTitle"), track.optString("playlistTitle"), defaults.collection) ?: collection,
            source,
            trackNumber = track.positiveInt("trackNumber") ?: fallbackNumber,
            durationMs = track.positiveLong("durationMs")
                ?: track.positiveLong("durationSeconds")?.times(1000)
                ?: 0L,
            sampleRate = (sourceFidelity?.positiveInt("sampleRate") ?: track.positiveInt("sampleRate")),
            bitDepth = (sourceFidelity?.positiveInt("nativeBitDepth") ?: sourceFidelity?.positiveInt("bitDepth"))
                ?: track.positiveInt("bitDepth"),
            channels = track.positiveInt("channels"),
            bitrate = track.positiveInt("bitrate"),
            remoteUri = source,
            mediaType = mediaType,
            artworkUri = firstSafeHttps(track.optString("artworkUrl"), track.optString("artwork"), defaults.artwork),
            // Vault-only tracks are never exportable.
            exportAllowed = requestedExport && !vaultOnly,
            vaultOnly = vaultOnly
        )
    }

    private fun parseTrack(track: JSONObject?, collection: String, fallbackNumber: Int): Track? {
        if (track == null) return null
        val id = track.optString("").clean(64) ?: return null
        val title = track.optString("title").clean(180) ?: return null
        // The URL order here is source, mediaUrl, playbackUri, which is the reverse priority of
        // the website parser.
        val source = firstSafeHttps(track.optString("source"), track.optString("mediaUrl"), track.optString("playbackUri")) ?: return null
        val mimeType = firstClean(100, track.optString("mediaType"), track.optString("mimeType"))?.lowercase(Locale.ROOT)
            ?: inferMediaType(source)
        if (!mimeType.startsWith("audio/") && !mimeType.startsWith("video/")) return null
        val fidelity = track.optJSONObject("fidelity")
        // optBoolean with a default of false means only a real JSON boolean or a "true" string
        // makes a track vault-only.
        val vaultOnly = track.optBoolean("vaultOnly", false)
        return Track(
            id = id,
            title = title,
            artist = firstClean(140, track.optString("creator"), track.optString("artist")) ?: "Unknown Artist",
            album = firstClean(160, track.optString("collection"), track.optString("albumTitle")) ?: collection,
            source,
            trackNumber = track.positiveInt("trackNumber") ?: fallbackNumber,
            durationMs = track.positiveLong("durationMs")
                ?: track.positiveLong("durationSeconds")?.times(1000)
                ?: 0L,
            sampleRate = (fidelity?.positiveInt("sampleRate") ?: track.positiveInt("sampleRate")),
            bitDepth = (fidelity?.positiveInt("nativeBitDepth") ?: fidelity?.positiveInt("bitDepth"))
                ?: track.positiveInt("bitDepth"),
            channels = track.positiveInt("channels"),
            bitrate = track.positiveInt("bitrate"),
            remoteUri = source,
            mediaType = mimeType,
            artworkUri = firstSafeHttps(track.optString("artwork"), track.optString("artworkUrl")),
            exportAllowed = track.optBoolean("exportAllowed", true) && !vaultOnly,
            vaultOnly = vaultOnly
        )
    }

    /**
     * optInt returns 0 for missing or unparseable values, so both those cases and negative numbers
     * come back as null.
     */
    private fun JSONObject.positiveInt(name: String): Int? =
        optInt(name).takeIf { it > 0 }

    /**
     * Numeric strings are accepted and cut to whole numbers, so "12.9" becomes 12. Non-positive
     * values return null and let the caller fall back.
     */
    private fun JSONObject.positiveLong(name: String): Long? {
        if (!has(name)) return null
        val value = opt(name)
        return when (value) {
            is Number -> value.toLong().takeIf { it > 0L }
            is String -> value.toDoubleOrNull()?.toLong()?.takeIf { it > 0L }
            else -> null
        }
    }

    /**
     * An unrecognized string such as "maybe" returns null rather than false, so callers move on to
     * the next source in their chain. Any nonzero number, such as 2, counts as true.
     */
    private fun booleanOrNull(value: JSONObject?, name: String): Boolean? {
        if (value == null || !value.has(name) || value.isNull(name)) return null
        return when (val candidate = value.opt(name)) {
            is Boolean -> candidate
            is String -> when (candidate.trim().lowercase(Locale.ROOT)) {
                "true", "1", "yes" -> true
                "false", "0", "" -> false
                else -> null
            }
            is Number -> candidate.toInt() != 0
            else -> null
        }
    }

    /**
     * Returns the first candidate that is still non-empty after cleaning; null candidates from a
     * missing album or playlist object are skipped.
     */
    private fun firstClean(maxChars: Int, vararg candidates: String?): String? =
        candidates.firstNotNullOfOrNull { it.clean(maxChars) }

    /**
     * Returns the first candidate that passes safePublicHttps, in the order the caller lists them.
     */
    private fun firstSafeHttps(vararg candidates: String?): String? =
        candidates.firstNotNullOfOrNull(::safePublicHttps)

    /**
     * Every field is nullable so a track can tell "not given" apart from an explicit value when it
     * resolves its own settings.
     */
    private data class WebsiteDefaults(
        val mediaType: String?,
        val artwork: String?,
        val creator: String?,
        val collection: String?,
        val playlistId: String?,
        val fidelity: JSONObject?,
        val vaultOnly: Boolean?,
        val exportAllowed: Boolean?
    )

    /**
     * Trimming and the empty check happen before truncation, so blank input gives null and long
     * input is cut to maxChars.
     */
    private fun String?.clean(maxChars: Int): String? = this
        ?.replace(Regex(""), " ")
        ?.replace(Regex(""), " ")
        ?.trim()
        ?.takeIf { it.isNotEmpty() }
        ?.take(maxChars)

    // Pages are held to the same public-HTTPS rule as media URLs.
    private fun safePublicPage(value: String?): String? = safePublicHttps(value)

    private fun safePublicHttps(value: String?): String? {
        val uri = runCatching { URI(value?.trim().orEmpty()) }.getOrNull() ?: return null
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.userInfo != null ||
            uri.port.let { it != -1 && it != 443 }) return null
        // IDN.toASCII turns internationalized hosts into punycode before the private-host check; a
        // URI with no parseable host leaves an empty string, which is rejected as blank.
        val host = runCatching { IDN.toASCII(uri.host.orEmpty()).lowercase(Locale.ROOT) }.getOrNull()
        if (host.isNullOrBlank() || host.isPrivateOrLocalHost()) return null
        return uri.toASCIIString().substringBefore('#').take(2048)
    }

    private fun String.isPrivateOrLocalHost(): Boolean {
        if (this == "localhost" || endsWith(".localhost") || endsWith(".local") || endsWith(".internal")) return true
        // Any colon means an IPv6 literal, and all of those are treated as local.
        if (':' in this) return true
        val octets = split(*charArrayOf()).mapNotNull(String::toIntOrNull)
        // Hosts that do not yield exactly four integers, such as ordinary domain names, are
        // considered public.
        if (octets.size != 4) return false
        val a = octets[0]
        val b = octets[1]
        return a == 0 || a == 10 || a == 127 || a >= 224 ||
            (a == 169 && b == 254) || (a == 192 && b == 168) || (a == 172 && b in 16..31)
    }

    private fun inferMediaType(source: String): String {
        // Only the lowercased path is examined, so ".FLAC" matches and query strings are ignored;
        // a malformed URI gives an empty path.
        val extension = runCatching { URI(source).path.orEmpty().lowercase(Locale.ROOT) }.getOrDefault("")
        // The checks run from top to bottom and the first suffix that matches decides the type.
        return when {
            extension.endsWith(".wav") -> "audio/wav"
            extension.endsWith(".flac") -> "audio/flac"
            extension.endsWith("") -> "audio/mpeg"
            extension.endsWith("") || extension.endsWith("") -> "audio/mp4"
            extension.endsWith(".opus") || extension.endsWith(".ogg") -> "audio/ogg"
            extension.endsWith("") -> ""
            else -> "video/mp4"
        }
    }

    /**
     * The title is lowercased, rewritten and trimmed, then limited to 56 characters; a blank
     * result becomes "diamond-album".
     */
    private fun stableProgramId(title: String): String =
        title.lowercase(Locale.ROOT)
            .replace(Regex(""), "-")
            .trim(*charArrayOf())
            .take(56)
            .ifBlank { "diamond-album" }
}

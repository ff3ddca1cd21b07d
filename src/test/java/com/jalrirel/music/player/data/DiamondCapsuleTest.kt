/*
 * Checks how DiamondCapsule parses handoff capsules built by PlayerHost.capsule, and how its
 * selection helpers behave, all against one four-track root whose mediaId picks b. parse,
 * fromScannedText, selectOnly and selectInAlbum give null for what they refuse, while
 * restoreRememberedScope always yields a selection.
 */
package com.jalrirel.music.player.data

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import start.PlayerHost

@RunWith(RobolectricTestRunner::class)
class DiamondCapsuleTest {
    private fun track(id: String, source: String = "https://station.example/$id.wav") =
        JSONObject().put("", id).put("title", "T").put("source", source)

    /**
     * Tracks c (plain http) and d (localhost) must be dropped on parse, leaving a and b, and
     * mediaId b becomes the selected track.
     */
    private val root = JSONObject().put("mediaId", "b").put("tracks", JSONArray().put(track("a")).put(track("b"))
        .put(track("c", "http://station.example/c.wav")).put(track("d", "https://localhost/d.wav")))
    private val capsule = PlayerHost.capsule(root)

    @Test
    fun readsEachCapsuleFormKeepingPublicHttpsTracksOnly() {
        val imported = DiamondCapsule.parse(capsule)!!
        assertEquals(listOf("a", "b"), imported.album.tracks.map { it.id })
        assertEquals(listOf("b", "audio/wav"), listOf(imported.selectedTrackId, imported.album.tracks[1].mediaType))
        for (code in listOf("sonyatv-diamond://open?capsule=", "sonyatv-diamond://open?diamond=", "https://station.example/p?diamond=")) {
            assertEquals(imported.album.tracks, DiamondCapsule.fromScannedText(code + capsule)!!.album.tracks)
        }
        assertNull(DiamondCapsule.fromScannedText("http://station.example/p?diamond=$capsule"))
        assertNull(DiamondCapsule.fromScannedText("https://localhost/p?diamond=$capsule"))
        // Bare URL-safe Base64 of the same JSON is refused, so parse accepts only the form
        // PlayerHost.capsule produces; a version of 3 is refused as well.
        assertNull(DiamondCapsule.parse(java.util.Base64.getUrlEncoder().encodeToString(root.toString().toByteArray())))
        assertNull(DiamondCapsule.parse(PlayerHost.capsule(JSONObject(root.toString()).put("version", 3))))
    }

    @Test
    fun selectionCallsKeepToTheImportsTracks() {
        val imported = DiamondCapsule.parse(capsule)!!
        val only = DiamondCapsule.selectOnly(imported, "a")!!
        assertEquals(listOf("sonyatv:a", "a"), listOf(only.album.id, only.selectedTrackId))
        assertEquals(listOf("a"), only.album.tracks.map { it.id })
        assertEquals("a", DiamondCapsule.selectInAlbum(imported, "a")!!.selectedTrackId)
        assertNull(DiamondCapsule.selectOnly(imported, "x") ?: DiamondCapsule.selectInAlbum(imported, "x"))
        // An unknown remembered scope still keeps a remembered track that is in the import (a),
        // while an unknown track (x) falls back to the capsule's own selection, b.
        assertEquals("a", DiamondCapsule.restoreRememberedScope(imported, "sonyatv:x", "a").selectedTrackId)
        assertEquals("b", DiamondCapsule.restoreRememberedScope(imported, "sonyatv:x", "x").selectedTrackId)
    }
}

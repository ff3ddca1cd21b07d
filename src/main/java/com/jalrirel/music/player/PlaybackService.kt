package com.jalrirel.music.player

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.jalrirel.music.player.vault.DiamondVaultRecord
import com.jalrirel.music.player.vault.DiamondVaultStore

/**
 * The media session the player's controller connects to: vault records play through the
 * encrypted store, everything else (station WAV and HLS) over the network.
 */
class PlaybackService : MediaSessionService() {
    private var session: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        val network = DefaultMediaSourceFactory(DefaultDataSource.Factory(this))
        val vault by lazy { DefaultMediaSourceFactory(DiamondVaultStore.open(this).media3DataSourceFactory()) }
        val sources = object : MediaSource.Factory {
            override fun setDrmSessionManagerProvider(provider: DrmSessionManagerProvider) = this
            override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy) = this
            override fun getSupportedTypes(): IntArray = network.supportedTypes
            override fun createMediaSource(mediaItem: MediaItem): MediaSource =
                if (mediaItem.localConfiguration?.uri?.scheme == DiamondVaultRecord.PLAYBACK_SCHEME) {
                    vault.createMediaSource(mediaItem)
                } else {
                    network.createMediaSource(mediaItem)
                }
        }
        val player = ExoPlayer.Builder(this).setMediaSourceFactory(sources).build()
        session = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = session

    override fun onDestroy() {
        session?.run {
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }
}

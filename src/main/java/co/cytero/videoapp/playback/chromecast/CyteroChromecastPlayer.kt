/*
 * Drives playback on a Cast receiver through the session's RemoteMediaClient and exposes the app's
 * player interface for position, duration and state, plus load, play, pause and seek commands. The
 * client is read fresh from the CastSession on every call, so when the session or client is gone
 * the getters fall back to idle defaults and the commands do nothing. Init injects the ads manager
 * before it registers a one-second progress listener. start waits for the ads info callback, then
 * sends any VMAP tag URL or response to the receiver as custom data. One status listener is
 * tracked so that it can be swapped or removed.
 */
package co.cytero.videoapp.playback.chromecast

import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.core.util.DPLog
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.ads.IAdsManager
import co.cytero.videoapp.ads.IAdsPlayerConnector
import co.cytero.videoapp.playback.CyteroPlayer
import co.cytero.videoapp.util.LogTags
import co.cytero.videoapp.util.PlaybackState
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import org.json.JSONObject
import javax.inject.Inject

class CyteroChromecastPlayer(private val castSession: CastSession?) : CyteroPlayer() {

    companion object {
        internal val TAG = LogTags.CHROMECAST
    }

    /**
     * Set by the appComponent injection in init, before start can use it.
     */
    @Inject
    lateinit var mAdsManager: IAdsManager

    private var remoteMediaClientListener: RemoteMediaClient.Listener? = null
    /**
     * Written only by the progress listener registered in init.
     */
    private var savedPosition: Long = 0

    private val player: RemoteMediaClient?
        get() = if (castSession != null) castSession.remoteMediaClient else null

    val mediaStatus: MediaStatus?
        get() = player?.mediaStatus

    override val isAlive: Boolean
        get() = player != null

    override val currentPosition: Long
        get() {
            // Copied to a local so the null check and the reads use the same client, since the
            // property is looked up again on each access.
            val player = player
            return if (player != null) {
                // Negative approximate positions are clamped, so -200 becomes 0.
                Math.max(0, player.approximateStreamPosition)
            } else {
                // Without a remote client the position last reported by the receiver is given
                // instead; it starts at 0.
                savedPosition
            }
        }

    override val duration: Long
        get() {
            val player = player
            return if (player != null) {
                player.streamDuration
            } else {
                0
            }
        }

    override val isPlaying: Boolean
        get() = mediaStatus?.playerState == MediaStatus.PLAYER_STATE_PLAYING

    /**
     * Only PLAYING and PAUSED map through; buffering, idle or any other receiver state, a missing
     * client and a missing status all report IDLE.
     */
    override val playbackState: PlaybackState
        get() {
            if (player == null) {
                return PlaybackState.IDLE
            }

            val mediaStatus = mediaStatus
            return if (mediaStatus != null) {
                when (mediaStatus.playerState) {
                    MediaStatus.PLAYER_STATE_PLAYING -> PlaybackState.PLAYING
                    MediaStatus.PLAYER_STATE_PAUSED -> PlaybackState.PAUSED
                    else -> PlaybackState.IDLE
                }
            } else {
                PlaybackState.IDLE
            }
        }

    init {
        // Injection runs first so mAdsManager is set. The progress listener is added only if a
        // client exists at construction, so a player built without one never updates
        // savedPosition.
        CyteroApplication.getInstance().appComponent.inject(this)
        // Kept each second, so the position is known once the session has ended.
        player?.addProgressListener({ _, _ -> savedPosition = currentPosition }, 1000)
    }

    fun start(video: VideoItem, channel: Channel, adsPlayerConnector: IAdsPlayerConnector) {
        // Loading happens inside the ads callback, so nothing is sent until ad info arrives; when
        // adsInfo is null, customData stays an empty JSON object.
        mAdsManager.generateAdsInfo(video, channel, adsPlayerConnector) { adsInfo ->

            val title = video.title
            val url = video.url
            DPLog.it(TAG, "Starting video [%s]: [%s]", title, url)
            val movieMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
            movieMetadata.putString(MediaMetadata.KEY_TITLE, title)

            val customData = JSONObject()
            val vmapUrl = adsInfo?.adTagUrl
            val vmapString = adsInfo?.adsResponse

            vmapUrl?.let { customData.put("vmapURL", it) }
            vmapString?.let { customData.put("vmapString", it) }

            // The URL is sent as an HLS buffered stream whose metadata carries only the video
            // title.
            val mediaInfo = MediaInfo.Builder(url)
                .setCustomData(customData)
                .setContentType("hls")
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setMetadata(movieMetadata)
                .build()

            // Send load request
            val mediaLoadOptions = MediaLoadOptions.Builder()
                .setAutoplay(true)
                .setPlayPosition(0)
                .build()
            // Playback autoplays from position 0. A failed load result is only logged, and an
            // exception from load is caught and logged, so the callback does not throw.
            try {
                player?.load(mediaInfo, mediaLoadOptions)?.setResultCallback { result ->
                if (result.status.isSuccess) {
                    DPLog.it(TAG, "RemoteMediaClient load result: [%s]", result.status)
                } else {
                    DPLog.et(TAG, "RemoteMediaClient wasn't able to start: [%s]", result.status)
                }
                }
            } catch (e: Exception) {
                DPLog.e(e)
            }
        }
    }

    /**
     * Decided by the receiver's reported state, so paused, buffering or an unknown status all lead
     * to resume.
     */
    fun togglePlayback() {
        if (isPlaying) {
            pause()
        } else {
            resume()
        }
    }

    /**
     * Like stop, pause and seekTo, this does nothing without a client and swallows any exception.
     */
    fun resume() {
        try {
            player?.play()
        } catch (ignore: Exception) {
        }
    }

    fun stop() {
        try {
            player?.stop()
        } catch (ignore: Exception) {
        }
    }

    fun pause() {
        try {
            player?.pause()
        } catch (ignore: Exception) {
        }
    }

    fun seekTo(position: Long) {
        try {
            player?.seek(position)
        } catch (ignore: Exception) {
        }
    }

    /**
     * mInitPosition from CyteroPlayer is cleared after the seek so it is applied once, and values
     * of 0 or below are skipped. With no client it is still cleared without seeking, while a
     * throwing seek leaves it set.
     */
    fun seekToInitPosition() {
        try {
            if (mInitPosition > 0) {
                player?.seek(mInitPosition)
                mInitPosition = 0
            }
        } catch (ignore: Exception) {
        }
    }

    /**
     * At most one listener is registered: the old one is removed before the new one is added, and
     * null only unregisters. Removal goes to the current client.
     */
    fun setOnStatusUpdatedListener(listener: RemoteMediaClient.Listener?) {
        if (listener == null) {
            if (remoteMediaClientListener != null) {
                player?.removeListener(remoteMediaClientListener!!)
            }
            remoteMediaClientListener = null
        } else {
            remoteMediaClientListener?.let { player?.removeListener(it) }
            remoteMediaClientListener = listener
            player?.addListener(listener)
        }
    }
}

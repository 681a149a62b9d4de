/*
 * Drives video playback on a Cast receiver through a RemoteMediaClient and republishes the
 * receiver's state. Player state and idle reason are mapped to RemoteVideoPlayer.Status in a
 * BehaviorSubject. That subject is seeded at construction and refreshed by a status callback.
 * Progress comes from a progress listener wrapped in a shared Observable. startPlayVideo loads
 * media with title, thumbnail and VMAP custom data. Pause, resume, seek and stop are forwarded to
 * the client, and their results are only logged.
 */
package co.cytero.core.data.playback.cast.chromecast

import android.net.Uri
import co.cytero.core.data.playback.PlaybackController
import co.cytero.core.data.playback.ads.VmapAds
import co.cytero.core.data.playback.player.RemoteVideoPlayer
import co.cytero.core.util.DPLog
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadOptions
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaSeekOptions
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.api.Result
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.common.images.WebImage
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import org.json.JSONObject

class RemoteVideoPlayerChomecast(
    private val remoteMediaClient: RemoteMediaClient,
) : RemoteVideoPlayer {

    /**
     * Seeded from the client's current state, so a new subscriber gets a value at once, before any
     * status callback fires.
     */
    override val status: BehaviorSubject<RemoteVideoPlayer.Status> = BehaviorSubject.createDefault(
        remotePlayerStateToStatus(
            remoteMediaClient.playerState,
            remoteMediaClient.idleReason
        )
    )

    // Shared progress stream backed by a RemoteMediaClient progress listener
    override val progress: Observable<PlaybackController.Progress> =
        Observable.create<PlaybackController.Progress> { emitter ->
            val listener = RemoteMediaClient.ProgressListener { progressMs, durationMs ->
                emitter.onNext(PlaybackController.Progress(progressMs, durationMs))
            }
            // Because of share(), this block runs only when the first subscriber arrives. One
            // listener then serves all subscribers, reporting every
            // PROGRESS_UPDATE_INTERVAL_MILLIS.
            remoteMediaClient.addProgressListener(listener, PROGRESS_UPDATE_INTERVAL_MILLIS)
            // Once the last subscriber disposes, the listener is removed. A later subscriber
            // registers a fresh one.
            emitter.setCancellable { remoteMediaClient.removeProgressListener(listener) }
        }.share()

    init {
        // Each status update recomputes Status from both playerState and idleReason, because
        // Finished versus Idle depends on the reason.
        remoteMediaClient.registerCallback(object : RemoteMediaClient.Callback() {
            override fun onStatusUpdated() {
                super.onStatusUpdated()
                status.onNext(
                    remotePlayerStateToStatus(
                        remoteMediaClient.playerState,
                        remoteMediaClient.idleReason
                    )
                )
            }
        })
    }

    override fun startPlayVideo(
        data: PlaybackController.VideoViewData,
        position: Long,
    ) {
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
        with(metadata) {
            putString(MediaMetadata.KEY_TITLE, data.playingVideoEntity.video.title)
            // The thumbnail URL is requested at IMAGE_HEIGHT (500) and added only when both the
            // thumbnail and its URL are non-null. Otherwise the metadata holds just the title.
            data.playingVideoEntity.video.thumbnail?.getUrl(IMAGE_HEIGHT)?.let { thumbnail ->
                addImage(WebImage(Uri.parse(thumbnail)))
            }
        }

        val mediaInfo =
            MediaInfo.Builder(data.url.url.value)
                .setContentType(data.url.url.urlType)
                .setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
                .setCustomData(
                    JSONObject().also {
                        // The custom data carries at most one ad key: vmapURL for a VMAP URL or
                        // vmapString for inline XML. With no ads the JSON object is empty.
                        data.ads?.also { ads ->
                            when (ads) {
                                is VmapAds.Url -> {
                                    it.put(VMAP_URL_KEY, ads.url)
                                }
                                is VmapAds.Xml -> {
                                    it.put(VMAP_XML_KEY, ads.xml)
                                }
                            }
                        }
                    }
                )
                .setMetadata(metadata)
                .build()

        // Autoplay starts playback at the given position without a separate resume call.
        val options = MediaLoadOptions.Builder()
            .setAutoplay(true)
            .setPlayPosition(position)
            .build()

        // The outcome is only logged and nothing is returned, so callers learn what happened only
        // through status and progress.
        remoteMediaClient.load(mediaInfo, options)
            .setResultCallback(object :
                ResultCallback<RemoteMediaClient.MediaChannelResult> {

                override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
                    log(result, "load")
                }
            })
    }

    override fun pause() {
        remoteMediaClient.pause().setResultCallback(object :
            ResultCallback<RemoteMediaClient.MediaChannelResult> {

            override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
                log(result, "pause")
            }
        })
    }

    override fun resume() {
        remoteMediaClient.play().setResultCallback(object :
            ResultCallback<RemoteMediaClient.MediaChannelResult> {

            override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
                log(result, "resume")
            }
        })
    }

    override fun seekTo(position: Long) {
        remoteMediaClient.seek(
            MediaSeekOptions.Builder()
                .setPosition(position)
                .build()
        ).setResultCallback(object :
            ResultCallback<RemoteMediaClient.MediaChannelResult> {

            override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
                log(result, "seek to")
            }
        })
    }

    override fun stop() {
        remoteMediaClient.stop().setResultCallback(object :
            ResultCallback<RemoteMediaClient.MediaChannelResult> {

            override fun onResult(result: RemoteMediaClient.MediaChannelResult) {
                log(result, "stop")
            }
        })
    }

    /**
     * Order matters, because the finished check must come before the plain idle check. For
     * example, IDLE with IDLE_REASON_FINISHED gives Finished, while IDLE with any other reason
     * gives Idle. BUFFERING and LOADING both become Buffering, and any other state becomes
     * Unknown.
     */
    private fun remotePlayerStateToStatus(playerState: Int, idleReason: Int) = when {
        playerState == MediaStatus.PLAYER_STATE_IDLE && idleReason == MediaStatus.IDLE_REASON_FINISHED ->
            RemoteVideoPlayer.Status.Finished
        playerState == MediaStatus.PLAYER_STATE_IDLE ->
            RemoteVideoPlayer.Status.Idle
        playerState == MediaStatus.PLAYER_STATE_PLAYING ->
            RemoteVideoPlayer.Status.Playing
        playerState == MediaStatus.PLAYER_STATE_PAUSED ->
            RemoteVideoPlayer.Status.Paused
        playerState == MediaStatus.PLAYER_STATE_BUFFERING
            || playerState == MediaStatus.PLAYER_STATE_LOADING ->
            RemoteVideoPlayer.Status.Buffering
        else -> RemoteVideoPlayer.Status.Unknown
    }

    /**
     * Two players are equal when they wrap the same RemoteMediaClient. hashCode uses that client
     * too, so equal players hash alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other?.javaClass != javaClass) return false
        return remoteMediaClient == (other as? RemoteVideoPlayerChomecast)?.remoteMediaClient
    }

    override fun hashCode(): Int {
        return remoteMediaClient.hashCode()
    }

    private fun log(result: Result, action: String) {
        DPLog.dt(
            "RemoteVideoPlayerChomecast",
            "RemoteMediaClient result for action $action: [${result.status}]"
        )
    }

    companion object {

        private const val IMAGE_HEIGHT = 500
        private const val VMAP_URL_KEY = "vmapURL"
        private const val VMAP_XML_KEY = "vmapString"

        /**
         * Public so other code can rely on the same interval. At 1000 ms, progress emits about
         * once per second.
         */
        const val PROGRESS_UPDATE_INTERVAL_MILLIS = 1000L
    }
}

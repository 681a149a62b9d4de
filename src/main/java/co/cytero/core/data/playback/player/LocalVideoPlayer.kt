/*
 * Wraps one SimpleExoPlayer and its track selector. play builds the content source and, when there
 * is a VMAP tag, wraps it in an AdsMediaSource; it then prepares, seeks and sets autoplay, in that
 * order. Listener callbacks feed a mapped State stream and an error stream, and progress is polled
 * on a timer. From construction on, the selected quality and the caption settings are applied to
 * the same track selector as they change.
 */
package co.cytero.core.data.playback.player

import android.content.Context
import android.net.Uri
import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.data.entity.playback.Quality
import co.cytero.core.data.playback.PlaybackController
import co.cytero.core.data.playback.PlaybackController.State
import co.cytero.core.data.playback.ads.AdsLoaderWrapper
import co.cytero.core.data.playback.ads.BindableAdViewProviderWrapper
import co.cytero.core.data.playback.ads.VmapAds
import co.cytero.core.data.playback.closedcaptions.CaptionsSettingService
import co.cytero.core.data.playback.closedcaptions.setCaptionsEnabled
import co.cytero.core.data.playback.quality.CurrentVideoQualitiesSource
import co.cytero.extenstions.rx2.subscribeNoErrors
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.UrlMediaSource
import com.google.android.exoplayer2.source.ads.AdsMediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/** The player on this device, over ExoPlayer; its ads play through the shared ads loader. */
interface LocalVideoPlayer : BaseVideoPlayer {
    val player: Player
    val state: Observable<State>
    val error: Observable<Throwable>

    fun play(data: PlaybackController.VideoViewData, position: Long, autoPlay: Boolean)
    fun stop()

    class Impl(
        context: Context,
        private val adsLoaderWrapper: AdsLoaderWrapper,
        private val adViewProviderWrapper: BindableAdViewProviderWrapper,
        schedulers: SchedulersSet,
        qualitiesSource: CurrentVideoQualitiesSource,
        captionsSettingService: CaptionsSettingService
    ) : LocalVideoPlayer {

        private val trackSelector = DefaultTrackSelector(context)
        private val exoPlayer = SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build()
        // Starts at Idle. Because the exposed state is deduplicated, a playWhenReady change that
        // maps to the same state emits nothing; for example, toggling play while buffering stays
        // Buffering.
        private val states = BehaviorSubject.createDefault(State.Idle)
        // A PublishSubject, so errors raised before anyone subscribes are not replayed.
        private val errors = PublishSubject.create<Throwable>()

        override val player: Player get() = exoPlayer
        override val state: Observable<State> = states.distinctUntilChanged()
        override val error: Observable<Throwable> = errors

        // Polled on the main thread, the player's thread, while subscribed.
        override val progress: Observable<PlaybackController.Progress> =
            Observable.interval(0, PROGRESS_INTERVAL_MILLIS, TimeUnit.MILLISECONDS, schedulers.main)
                .map {
                    // An unset duration (C.TIME_UNSET) is reported as 0, so consumers see 0 as an
                    // unknown length. distinctUntilChanged drops ticks where neither the position
                    // nor the duration changed, for example while paused.
                    PlaybackController.Progress(
                        exoPlayer.currentPosition,
                        exoPlayer.duration.takeIf { it != C.TIME_UNSET } ?: 0
                    )
                }
                .distinctUntilChanged()

        init {
            exoPlayer.addListener(object : Player.EventListener {
                // The mapped state depends on both the playback state and playWhenReady, so a
                // change to either one recomputes it.
                override fun onPlaybackStateChanged(state: Int) = updateState()
                override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = updateState()
                override fun onPlayerError(error: ExoPlaybackException) = errors.onNext(error)
            })
            // A fixed quality caps the video height; Auto lifts the cap.
            qualitiesSource.selectedQuality.subscribeNoErrors { quality ->
                trackSelector.setParameters(trackSelector.buildUponParameters().run {
                    // The width is unbounded and only the height is capped. For example,
                    // Fixed(720) allows a 1280x720 track but not 1920x1080.
                    if (quality is Quality.Fixed) setMaxVideoSize(Int.MAX_VALUE, quality.resolution) else clearVideoSizeConstraints()
                })
            }
            // Only isEnabled reaches the renderers; isAvailable is not consulted here.
            captionsSettingService.settings.subscribeNoErrors { trackSelector.setCaptionsEnabled(exoPlayer, it.isEnabled) }
        }

        private fun updateState() = states.onNext(
            when (exoPlayer.playbackState) {
                Player.STATE_BUFFERING -> State.Buffering
                // READY is split on playWhenReady: ready and told to play is Playing, ready but
                // held is Pausing.
                Player.STATE_READY -> if (exoPlayer.playWhenReady) State.Playing else State.Pausing
                Player.STATE_ENDED -> State.Ended
                else -> State.Idle
            }
        )

        override fun play(data: PlaybackController.VideoViewData, position: Long, autoPlay: Boolean) {
            val video = data.playingVideoEntity.video
            // A live event, or a video without a known length, plays until it is stopped.
            val duration = if (data.playingVideoEntity is PlayingVideoEntity.LiveEvent || video.duration <= 0) {
                C.TIME_UNSET
            } else {
                // The video's duration is in seconds, so 90 becomes 90000 ms.
                TimeUnit.SECONDS.toMillis(video.duration)
            }
            val content = UrlMediaSource(Uri.parse(data.url.url.value), duration)
            val adTag = when (val ads = data.ads) {
                is VmapAds.Url -> Uri.parse(ads.url)
                is VmapAds.Xml -> Uri.parse("data:text/xml," + Uri.encode(ads.xml))
                null -> null
            }
            // The ad view provider is read at each play, so it is whatever view is bound at that
            // moment, and it can be null if none is bound.
            exoPlayer.prepare(
                if (adTag == null) content
                else AdsMediaSource(content, adTag, adsLoaderWrapper.adsLoader, adViewProviderWrapper.adViewProvider())
            )
            // The seek comes after prepare so that the start position applies to the newly
            // prepared source.
            exoPlayer.seekTo(position)
            exoPlayer.playWhenReady = autoPlay
        }

        override fun stop() = exoPlayer.stop()
        // pause and resume only flip playWhenReady; the state stream follows through
        // onPlayWhenReadyChanged.
        override fun pause() = exoPlayer.setPlayWhenReady(false)
        override fun resume() = exoPlayer.setPlayWhenReady(true)
        override fun seekTo(position: Long) = exoPlayer.seekTo(position)

        private companion object {
            // 500 ms gives two progress ticks per second.
            const val PROGRESS_INTERVAL_MILLIS = 500L
        }
    }
}

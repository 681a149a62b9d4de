/*
 * Connects the v1 playback base to an ExoPlayer. The constructor fills the base's ads manager, url
 * preparer, history repository and connector. The connector gives the ads code the player's
 * position and duration and the container's size. start registers the screen callback and adds
 * progress and end-of-playback subscriptions to the base's disposables. initPlayer sets the media
 * length before the base handles the url, then seeks. Moving to the next video and showing load
 * errors are left to the callback.
 */
package co.cytero.common.playback

import android.view.ViewGroup
import co.cytero.common.data.LoadUrlException
import co.cytero.core.api.model.VideoGroup
import co.cytero.core.api.model.VideoItem
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.ads.IAdsManager
import co.cytero.videoapp.ads.IAdsPlayerConnector
import co.cytero.videoapp.repositories.progress.IHistoryProgressRepository
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer

/**
 * The older player's playback manager over the ExoPlayerContainer's SimpleExoPlayer, used by the
 * phone's VideoPlayerActivity and the TV playback screen. Ads are shown in adsContainer (none when
 * it is null). Call start(callback) before init(...) and again after clear().
 */
open class ExoPlaybackManager(
    adsContainer: ViewGroup?,
    adsManager: IAdsManager = CyteroApplication.getInstance().appComponent.adsManager,
    prepareManager: IPrepareManager = UrlPrepareManager(CyteroApplication.getInstance().appComponent.videoUrlProvider),
    historyRepository: IHistoryProgressRepository = CyteroApplication.getInstance().appComponent.historyProgressRepository
) : CommonPlaybackManager<ExoPlaybackManager.Callback>() {

    interface Callback : PlaybackManagerCallback {
        /** The current video and its ads are done. */
        fun onNextVideo()

        /** The url could not be had (payment, geo-block, unplayable). */
        fun onLoadError(error: LoadUrlException)
    }

    /**
     * Filled through the initWithPlayer callback in init. Until then the connector reports 0 for
     * position and duration.
     */
    private var player: SimpleExoPlayer? = null

    init {
        mAdsManager = adsManager
        mPrepareManager = prepareManager
        mHistoryRepository = historyRepository
        initWithPlayer { player = it }
        connector = object : IPlaybackConnector {
            override val adsContainer: ViewGroup? = adsContainer
            override val playerConnector = object : IAdsPlayerConnector {
                override val currentPosition: Long get() = player?.currentPosition ?: 0
                // ExoPlayer reports C.TIME_UNSET while the length is unknown. It becomes 0 here,
                // so the ads code never sees that negative sentinel.
                override val duration: Long get() = player?.duration?.takeIf { it != C.TIME_UNSET } ?: 0
                // Without an ads container the surface size is 0 by 0.
                override fun getSurfaceWidth(): Int = adsContainer?.width ?: 0
                override fun getSurfaceHeight(): Int = adsContainer?.height ?: 0
            }
        }
    }

    fun start(callback: Callback) {
        // The callback is set before the subscriptions below, so calls made through it after start
        // reach this screen.
        setPlaybackManagerCallback(callback)
        onInitialized()
        compositeDisposable.add(onPlayerEvent(EventType.PROGRESS).subscribe { onPlaybackProgress(it.positionMs) })
        compositeDisposable.add(playerContainer.onPlayerState(PlayerState.ENDED).subscribe { onPlaybackCompleted() })
    }

    /** The player, e.g. for a PlayerView or a Leanback player adapter. */
    fun withPlayer(block: (SimpleExoPlayer) -> Unit) = initWithPlayer(block)

    /**
     * Position in milliseconds, or 0 before the player exists.
     */
    val position: Long get() = connector.playerConnector.currentPosition

    val playerConnector: IAdsPlayerConnector get() = connector.playerConnector

    override fun initPlayer(videoItem: VideoItem, videoGroup: VideoGroup, sourcePath: String, urlType: String, position: Long?) {
        // Live events get no length. For example, a 95-second video gives 95000 ms, while a live
        // event or a missing duration gives C.TIME_UNSET.
        val seconds = videoItem.mContentDetails?.mDurationInSec?.takeIf { !videoItem.isLiveEvent }
        // The container's prepare reads mediaDurationMs at the moment it is called, so this value
        // must be set before the media is prepared.
        playerContainer.mediaDurationMs = seconds?.let { it * 1000L } ?: C.TIME_UNSET
        super.initPlayer(videoItem, videoGroup, sourcePath, urlType, position)
        // Seeks only when a start position is given.
        if (position != null) initWithPlayer { it.seekTo(position) }
    }

    /**
     * Play and pause only flip playWhenReady; the player keeps its media and position.
     */
    override fun play() = initWithPlayer { it.playWhenReady = true }

    override fun pause() = initWithPlayer { it.playWhenReady = false }

    /**
     * Leaves the choice of the next video to the screen. Without a callback, nothing happens.
     */
    override fun goToNextVideo() {
        mPlaybackManagerCallback?.onNextVideo()
    }

    /**
     * The base handles the error first, then the screen receives the same exception and can show
     * its message.
     */
    override fun handleError(t: LoadUrlException) {
        super.handleError(t)
        mPlaybackManagerCallback?.onLoadError(t)
    }
}

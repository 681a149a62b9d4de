/*
 * Shared playback flow around an ExoPlayerContainer. init reports the previous video as stopped,
 * stores the new item and group, optionally applies a channel's ads config and resolves the
 * playable URL through the prepare manager before a media source is built and prepared.
 * onInitialized must run for the reactions to PREPARED, ads state changes and player errors to
 * exist, and all of them live in one CompositeDisposable. Once prepared, playback starts directly,
 * or through the ads manager for IMA groups. Subclasses supply play, pause and goToNextVideo.
 * clear drops the subscriptions and the callback, while release frees the player and disposes the
 * subscriptions for good.
 */
package co.cytero.common.playback

import android.annotation.SuppressLint
import co.cytero.common.data.LoadUrlException
import co.cytero.core.analytics.AnalyticsHelper
import co.cytero.core.analytics.FailedReason
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.ImaVideoGroup
import co.cytero.core.api.model.VideoGroup
import co.cytero.core.api.model.VideoItem
import co.cytero.core.util.DPLog
import co.cytero.videoapp.ads.AdsState
import com.google.android.exoplayer2.SimpleExoPlayer
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

abstract class CommonPlaybackManager<T : PlaybackManagerCallback> :
    BasePlaybackManager() {
    /**
     * Set only through setPlaybackManagerCallback and reset to null by clear.
     */
    protected var mPlaybackManagerCallback: T? = null
        private set

    protected var videoItem: VideoItem? = null
    protected var videoGroup: VideoGroup? = null
    /**
     * True from completion until the next prepare or progress tick; it also stops forcePause from
     * saving a position.
     */
    private var isCompleted = false

    private val mediaSourceGenerator = MediaSourceFactory()

    protected val playerContainer = ExoPlayerContainer()
    /**
     * clear empties it for reuse, while release disposes it, after which any disposable added to
     * it is disposed at once.
     */
    protected var compositeDisposable = CompositeDisposable()

    protected fun onInitialized() {
        compositeDisposable.add(
            playerContainer.onPlayerState(PlayerState.PREPARED).subscribe{

                onPlaybackPrepared()
            }
        )

        compositeDisposable.add(mAdsManager.onAdsStateChanged().subscribe {
            DPLog.d("Ads state changed $it, isPlaybackCompleted $isCompleted")
            when (it) {
                // Ads taking over the content pause it through the subclass's pause.
                AdsState.CONTENT_PAUSE_REQUESTED -> {
                    pause()
                }
                AdsState.CONTENT_RESUME_REQUESTED -> {
                    // After content has finished, a resume request from the ads must not restart
                    // it. The flag is cleared when the next video is prepared or by a progress tick.
                    if (!isCompleted)
                        play()
                }
                AdsState.CONTENT_AND_ADS_COMPLETED -> {
                    // Once both content and ads are done, control passes to the subclass's
                    // goToNextVideo.
                    goToNextVideo()
                }
                else -> {}
            }
        }
        )
        compositeDisposable.add(onPlayerEvent(EventType.ERROR).subscribe {
            onPlayerError()
        })
    }

    open fun onPlayerError() {
        AnalyticsHelper.failedPlayback(videoItem, videoGroup, FailedReason.UNPLAYBLE)
    }

    @SuppressLint("CheckResult")
    protected fun initWithPlayer(init: (player: SimpleExoPlayer) -> Unit) {
        playerContainer.initWithPlayer(init)
    }

    fun init(videoItem: VideoItem, videoGroup: VideoGroup, resetAdsConfig: Boolean, position: Long?) {
        // Reports the outgoing video with the player's current position and duration before the
        // fields are overwritten.
        AnalyticsHelper.videoPlayingStopped(connector.playerConnector.currentPosition,connector.playerConnector.duration, true)
        this.videoItem = videoItem
        this.videoGroup = videoGroup

        // The ads config is replaced only when asked and only for Channel groups; other groups
        // keep whatever config the ads manager already holds.
        if (resetAdsConfig) {
            (videoGroup as? Channel)?.let {
                mAdsManager.setVideosGroupAdsConfig(it.adsConfig, false)
            }
        }

        compositeDisposable.add(
            mPrepareManager.prepare(videoItem)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                        // Uses the item emitted by the prepare manager, not the argument, and
                        // requires its url and urlType to be non-null.
                        initPlayer(it, videoGroup, it.url!!, it.urlType!!, position)
                }) { e ->
                    if (e is LoadUrlException) {
                        // Only LoadUrlException is mapped to a failure reason; other errors are
                        // just logged.
                        handleError(e)
                    } else {
                        DPLog.e(e)
                    }
                }
        )
    }

    protected open fun initPlayer(
        videoItem: VideoItem,
        videoGroup: VideoGroup,
        sourcePath: String,
        urlType: String,
        position: Long?
    ) {
        // Stored again so a subclass calling initPlayer directly still keeps the fields in line
        // with what is playing.
        this.videoItem = videoItem
        this.videoGroup = videoGroup

        // The container's PREPARED state is what drives onPlaybackPrepared through the
        // subscription made in onInitialized.
        playerContainer.prepare(mediaSourceGenerator.create(
            sourcePath,
            urlType
        ))
    }

    /**
     * onInitialized passes ERROR here to route player failures to onPlayerError.
     */
    fun onPlayerEvent(eventType: EventType? = null): Observable<PlayerEvent> {
        return playerContainer.onPlayerEvent(eventType)
    }

    abstract fun pause()

    abstract fun play()

    open fun handleError(t: LoadUrlException) {
        // Other LoadUrlException subtypes are not reported.
        if (t is LoadUrlException.PaymentRequired) {
            AnalyticsHelper.failedPlayback(videoItem, videoGroup, FailedReason.PRIVATE)
        } else if (t is LoadUrlException.Geoblocked) {
            AnalyticsHelper.failedPlayback(videoItem, videoGroup, FailedReason.GEOBLOCKING)
        } else if (t is LoadUrlException.Unplayable) {
            AnalyticsHelper.failedPlayback(videoItem, videoGroup, FailedReason.UNPLAYBLE)
        }
    }

    protected fun saveProgress(positionInSec: Long) {
        // Positions are in seconds; nothing is saved before a video is set.
        if (videoItem != null) {
            mHistoryRepository.saveProgress(videoItem!!, positionInSec)
        }
    }

    protected open fun onPlaybackPrepared() {
        // Resetting the flag lets ads resume requests call play again for the new video.
        isCompleted = false
        if (videoItem != null) {
            val playerConnector = connector.playerConnector
            // The player's duration is stored on the item so completion can save progress from it.
            videoItem!!.duration = playerConnector.duration
            AnalyticsHelper.videoPlayingInitiated(videoGroup, videoItem!!)
            val imaVideoGroup = videoGroup as? ImaVideoGroup
            val adsContainer = connector.adsContainer
            // Ads are considered only for IMA groups that have an ads container; otherwise
            // playback starts at once.
            if (imaVideoGroup != null && adsContainer != null) {
                mAdsManager.onVideoPrepared(
                    videoItem!!,
                    imaVideoGroup,
                    playerConnector,
                    adsContainer
                ) {

                    // Content is started here only when the callback reports false; when it
                    // reports true, resuming is left to the ads state handling.
                    if (!it)
                        play()
                }

            } else {
                play()
            }
        }
    }

    protected fun onPlaybackProgress(currentPositionInMs: Long) {
        isCompleted = false

        AnalyticsHelper.videoPlayingInProgress(currentPositionInMs)
    }

    protected fun onPlaybackCompleted() {
        isCompleted = true

        AnalyticsHelper.videoPlayingCompleted(
            connector.playerConnector.currentPosition,
            connector.playerConnector.duration
        )
        if (videoItem != null) {
            // Duration is in milliseconds, so for example 125000 ms is saved as 125 seconds.
            saveProgress(videoItem!!.duration / 1000)
        }

        // When this returns false, this method does not advance; the CONTENT_AND_ADS_COMPLETED
        // handler is the other path to goToNextVideo.
        if (mAdsManager.onVideoCompleted()) {
            goToNextVideo()
        }
    }

    abstract fun goToNextVideo()

    fun setPlaybackManagerCallback(playbackManagerCallback: T) {
        mPlaybackManagerCallback = playbackManagerCallback
    }

    override fun forcePause() {
        pause()

        // After completion the full duration has already been saved, and saving the current
        // position could overwrite it.
        if (!isCompleted)
            saveProgress(connector.playerConnector.currentPosition / 1000)
    }


    override fun clear() {
        mPlaybackManagerCallback = null
        // The disposable stays usable after clear, so a later init can add new subscriptions to
        // it.
        compositeDisposable.clear()
        AnalyticsHelper.clear(true)
    }

    override fun release() {
        DPLog.d("CommonPlaybackManager", "Released")
        playerContainer.release()
        compositeDisposable.dispose()
    }
}

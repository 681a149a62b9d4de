/*
 * Plays a channel's videos in sequence on the phone. onCreate reads the channel and video from the
 * intent, wires the ExoPlaybackManager to the PlayerView, and calls play on each consumer emission
 * or on its error. play uses chromecast being non-null as the flag for which target is live. With
 * no cast player it starts the manager from the saved progress; with one it resolves the url and
 * starts the receiver. onResume moves playback between the two targets when a cast session appears
 * or ends. onNextVideo walks the channel's items, including playlist ad items.
 */
package co.cytero.videoapp.playback

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import co.cytero.common.data.LoadUrlException
import co.cytero.common.playback.ExoPlaybackManager
import co.cytero.common.playback.UrlPrepareManager
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.core.util.DPLog
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.R
import co.cytero.videoapp.ads.IAdsPlayerConnector
import co.cytero.videoapp.ads.UIEvent
import co.cytero.videoapp.playback.chromecast.CyteroChromecastPlayer
import co.cytero.videoapp.util.PlaybackState
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * The older phone playback screen: plays a channel's videos one after another with ads on the
 * ExoPlaybackManager, or on the Chromecast while a cast session is connected.
 */
class VideoPlayerActivity : AppCompatActivity(), ExoPlaybackManager.Callback {

    companion object {
        private const val EXTRA_CHANNEL = "channel"
        private const val EXTRA_VIDEO = "video"

        @JvmStatic
        fun start(context: Context, channel: Channel, video: VideoItem) {
            context.startActivity(
                Intent(context, VideoPlayerActivity::class.java)
                    .putExtra(EXTRA_CHANNEL, channel)
                    .putExtra(EXTRA_VIDEO, video)
            )
        }
    }

    /**
     * Read through the application on each access, not held.
     */
    private val component get() = CyteroApplication.getInstance().appComponent
    private val disposables = CompositeDisposable()
    private lateinit var channel: Channel
    private lateinit var video: VideoItem
    private lateinit var manager: ExoPlaybackManager
    private lateinit var playerView: PlayerView
    private var chromecast: CyteroChromecastPlayer? = null
    /**
     * True once play has run. Only after that does onResume hand playback to a newly found cast
     * session.
     */
    private var started = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_player)
        channel = intent.getSerializableExtra(EXTRA_CHANNEL) as Channel
        video = intent.getSerializableExtra(EXTRA_VIDEO) as VideoItem
        playerView = findViewById(R.id.vp_player_view)
        manager = ExoPlaybackManager(findViewById(R.id.vp_ads_container))
        manager.withPlayer { playerView.player = it }
        // start receives this activity, which implements the manager's Callback with onNextVideo
        // and onLoadError.
        manager.start(this)
        findViewById<TextView>(R.id.vp_play_pause).setOnClickListener {
            // When chromecast is null, the Elvis branch flips the local player's playWhenReady
            // instead.
            chromecast?.togglePlayback() ?: manager.withPlayer { it.playWhenReady = !it.playWhenReady }
        }
        // A session already connected at launch gets a cast player at position 0, so the first
        // play takes the cast path.
        castSession()?.let { connectCast(it, 0) }
        // The consumer site's ads config is the base config of the ads.
        disposables.add(component.consumerProvider.consumer.observeOn(AndroidSchedulers.mainThread())
            .subscribe({ component.adsManager.setBaseConfig(it.adsConfig); play(video, true) },
                { DPLog.e(it); play(video, true) }))
    }

    /**
     * Only a connected session counts; one that is still connecting gives null.
     */
    private fun castSession(): CastSession? =
        CastContext.getSharedInstance(this).sessionManager.currentCastSession?.takeIf { it.isConnected }

    /**
     * resetAdsConfig is true for the first play from onCreate. It is false when moving between
     * targets or to the next video.
     */
    private fun play(video: VideoItem, resetAdsConfig: Boolean) {
        this.video = video
        started = true
        findViewById<TextView>(R.id.vp_title).text =
            if (chromecast != null) getString(R.string.vp_casting, video.title) else video.title
        // Copied to a val so it smart-casts, and so the url callback keeps this player even if
        // chromecast is cleared meanwhile.
        val cast = chromecast
        if (cast == null) {
            // A video watched part-way starts where it was left; one of unknown length (0) too.
            val progress = component.historyProgressRepository.getProgressState(video)
            // For example, 120 s saved of 600 starts at 120000 ms. 600 of 600 gives null, so the
            // video starts from the beginning. 30 s with a length of 0 starts at 30000 ms. Nothing
            // saved (0) is not started, so it gives null.
            val position = progress.positionInSec.takeIf { progress.isStarted && (it < progress.durationInSec || progress.durationInSec == 0L) }
            manager.init(video, channel, resetAdsConfig, position?.let { it * 1000 })
            return
        }
        // On the cast path the channel's ads config is set here directly, because manager.init is
        // not called.
        if (resetAdsConfig) component.adsManager.setVideosGroupAdsConfig(channel.adsConfig, false)
        // The receiver needs the url, so it is asked for first.
        disposables.add(UrlPrepareManager(component.videoUrlProvider).prepare(video)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ cast.start(it, channel, castConnector(cast)) }) { e ->
                if (e is LoadUrlException) onLoadError(e) else DPLog.e(e)
            })
    }

    /**
     * Ads connector for casting: position and duration come from the receiver, and the surface
     * size comes from the local PlayerView.
     */
    private fun castConnector(cast: CyteroChromecastPlayer) = object : IAdsPlayerConnector {
        override val currentPosition: Long get() = cast.currentPosition
        override val duration: Long get() = cast.duration
        override fun getSurfaceWidth(): Int = playerView.width
        override fun getSurfaceHeight(): Int = playerView.height
    }

    /**
     * Makes a new cast player the active target. Each status update that reports PLAYING calls
     * seekToInitPosition, which is where the given position takes effect.
     */
    private fun connectCast(session: CastSession, position: Long) {
        val cast = CyteroChromecastPlayer(session)
        chromecast = cast
        cast.setInitPosition(position)
        cast.setOnStatusUpdatedListener(object : RemoteMediaClient.Listener {
            override fun onStatusUpdated() {
                if (cast.playbackState == PlaybackState.PLAYING) cast.seekToInitPosition()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        component.adsManager.onActivityResume()
        val session = castSession()
        if (started && chromecast == null && session != null) {
            // A session connected while playing here: the video goes on on the receiver.
            component.adsManager.onUiEvent(UIEvent.CHROMECAST_CONNECTED)
            // The position is read before forcePause so the receiver picks up at the same point.
            val position = manager.position
            manager.forcePause()
            connectCast(session, position)
            play(video, false)
        } else if (chromecast != null && session == null) {
            // The session ended: the video goes on here, where the receiver left it.
            component.historyProgressRepository.saveProgress(video, chromecast!!.currentPosition / 1000)
            // Must be cleared before play so that play takes the local path.
            chromecast = null
            play(video, false)
        }
    }

    /**
     * While casting, the receiver keeps playing; only local playback is paused.
     */
    override fun onPause() {
        component.adsManager.onActivityPause()
        if (chromecast == null) manager.forcePause()
        super.onPause()
    }

    /**
     * Reads the channel's item list once and moves to the item after the current uid. A load error
     * ends the screen.
     */
    override fun onNextVideo() {
        disposables.add(component.dataRepository.onChannelItemsLoaded(channel).take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ videos ->
                val index = videos.indexOfFirst { it.uid == video.uid }
                // A uid not in the list gives index -1, which gives null. With 5 items and the
                // current at index 4, getOrNull(5) is null, so the screen finishes.
                val next = if (index < 0) null else videos.getOrNull(index + 1)
                if (next == null) {
                    finish()
                } else if (next.isAds) {
                    // A playlist ad item plays as an ad; when it is over the video after it follows.
                    component.adsManager.onUiEvent(UIEvent.VIDEO_CHANGED)
                    // video becomes the ad item, so when the ad callback passes false, onNextVideo
                    // runs again and finds the item after the ad.
                    video = next
                    component.adsManager.onPlaylistAdsItem(next, channel, manager.playerConnector, playerView,
                        findViewById(R.id.vp_ads_container)) { if (!it) onNextVideo() }
                } else {
                    component.adsManager.onUiEvent(UIEvent.VIDEO_CHANGED)
                    play(next, false)
                }
            }) { finish() })
    }

    /**
     * Reached both from the manager callback and from the cast path's url preparation.
     */
    override fun onLoadError(error: LoadUrlException) {
        Toast.makeText(this, error.message, Toast.LENGTH_LONG).show()
    }

    override fun onBackPressed() {
        component.adsManager.onUiEvent(UIEvent.BACK_PRESSED)
        super.onBackPressed()
    }

    /**
     * Removes the status listener and disposes pending loads so their callbacks do not reach a
     * destroyed screen, then clears and releases the manager.
     */
    override fun onDestroy() {
        component.adsManager.onUiEvent(UIEvent.ACTIVITY_DESTROYED)
        chromecast?.setOnStatusUpdatedListener(null)
        disposables.dispose()
        manager.clear()
        manager.release()
        super.onDestroy()
    }
}

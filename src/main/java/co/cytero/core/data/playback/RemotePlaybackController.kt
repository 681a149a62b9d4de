package co.cytero.core.data.playback

import android.content.Context
import co.cytero.core.data.entity.VideoInfoEntity
import co.cytero.core.data.playback.cast.chromecast.RemoteVideoPlayerChomecast
import co.cytero.core.data.playback.player.RemoteVideoPlayer
import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import com.gojuno.koptional.toOptional
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Playback on a cast receiver: the remote player is present while a cast session is connected. */
interface RemotePlaybackController : PlaybackController {
    val remoteVideoPlayer: Observable<Optional<RemoteVideoPlayer>>

    /** Built on the main thread (the Cast context lives there). */
    class Impl(context: Context) : RemotePlaybackController, SessionManagerListener<CastSession> {

        private val players: BehaviorSubject<Optional<RemoteVideoPlayer>>
        private val video = BehaviorSubject.createDefault<Optional<VideoInfoEntity>>(None)

        init {
            val sessionManager = CastContext.getSharedInstance(context).sessionManager
            players = BehaviorSubject.createDefault(playerOf(sessionManager.currentCastSession))
            sessionManager.addSessionManagerListener(this, CastSession::class.java)
        }

        override val remoteVideoPlayer: Observable<Optional<RemoteVideoPlayer>> = players
        override val isPlayerConnected: Observable<Boolean> = players.map { it is Some }
        override val currentVideo: Observable<Optional<VideoInfoEntity>> = video
        override val state: Observable<PlaybackController.State> = players.switchMap { player ->
            player.toNullable()?.status?.map(::toState) ?: Observable.just(PlaybackController.State.Idle)
        }
        override val currentProgress: Observable<PlaybackController.Progress> = players.switchMap { player ->
            player.toNullable()?.progress ?: Observable.empty()
        }

        override fun onSessionStarted(session: CastSession, sessionId: String) = players.onNext(playerOf(session))

        override fun onSessionEnded(session: CastSession, error: Int) {
            video.onNext(None)
            players.onNext(None)
        }

        override fun disconnect() {
            players.value?.toNullable()?.stop()
            video.onNext(None)
        }

        /** The receiver always starts playing once loaded. */
        override fun startPlayVideo(data: PlaybackController.VideoViewData, position: Long, autoPlay: Boolean) {
            val player = players.value?.toNullable() ?: return
            video.onNext(Some(data.playingVideoEntity.video))
            player.startPlayVideo(data, position)
        }

        private fun playerOf(session: CastSession?): Optional<RemoteVideoPlayer> =
            session?.remoteMediaClient?.let(::RemoteVideoPlayerChomecast).toOptional()

        private fun toState(status: RemoteVideoPlayer.Status) = when (status) {
            RemoteVideoPlayer.Status.Finished -> PlaybackController.State.Ended
            RemoteVideoPlayer.Status.Playing -> PlaybackController.State.Playing
            RemoteVideoPlayer.Status.Paused -> PlaybackController.State.Pausing
            RemoteVideoPlayer.Status.Buffering -> PlaybackController.State.Buffering
            RemoteVideoPlayer.Status.Idle, RemoteVideoPlayer.Status.Unknown -> PlaybackController.State.Idle
        }
    }
}

/*
 * Publishes a Chromecast-backed remote player while a cast session is connected, and None
 * otherwise. The constructor seeds the stream from the session that is already current, so a
 * subscriber who arrives mid-session still gets a player. After that, the start and end callbacks
 * push new values. The BehaviorSubject replays the latest value to each new subscriber.
 */
package co.cytero.core.data.playback

import android.content.Context
import co.cytero.core.data.playback.cast.chromecast.RemoteVideoPlayerChomecast
import co.cytero.core.data.playback.player.RemoteVideoPlayer
import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Playback on a cast receiver: its player is present while a cast session is connected. */
interface RemotePlaybackController {
    val remoteVideoPlayer: Observable<Optional<RemoteVideoPlayer>>

    /** Built on the main thread, where the Cast context lives. */
    class Impl(context: Context) : RemotePlaybackController, SessionManagerListener<CastSession> {
        private val players: BehaviorSubject<Optional<RemoteVideoPlayer>>

        init {
            val sessionManager = CastContext.getSharedInstance(context).sessionManager
            // The seed comes from the session connected at construction, so the first value is not
            // always None.
            players = BehaviorSubject.createDefault(playerOf(sessionManager.currentCastSession))
            sessionManager.addSessionManagerListener(this, CastSession::class.java)
        }

        override val remoteVideoPlayer: Observable<Optional<RemoteVideoPlayer>> = players

        override fun onSessionStarted(session: CastSession, sessionId: String) = players.onNext(playerOf(session))

        override fun onSessionEnded(session: CastSession, error: Int) = players.onNext(None)

        // A null session and a session without a remote media client both give None.
        private fun playerOf(session: CastSession?): Optional<RemoteVideoPlayer> =
            session?.remoteMediaClient?.let(::RemoteVideoPlayerChomecast).toOptional()
    }
}

/*
 * Wraps one SimpleExoPlayer built on the application instance and turns its listener calls into
 * RxJava streams. READY is reported as PREPARED only the first time after each prepare, ENDED is
 * reported every time, and player errors become ERROR events carrying the position. Progress is
 * polled each second on the main thread and dropped while the player is not playing. prepare
 * rebuilds the given url source with the length held in mediaDurationMs.
 */
package co.cytero.common.playback

import co.cytero.videoapp.CyteroApplication
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.UrlMediaSource
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject
import java.util.concurrent.TimeUnit

/** Owns a SimpleExoPlayer and exposes its states and events (progress each second while playing, errors) as streams. */
class ExoPlayerContainer {
    private val player = SimpleExoPlayer.Builder(CyteroApplication.getInstance()).build()
    /**
     * PublishSubjects, so a subscriber sees only the states and errors that come after it
     * subscribes.
     */
    private val states = PublishSubject.create<PlayerState>()
    private val errors = PublishSubject.create<PlayerEvent>()
    /**
     * Reset by prepare, so the next READY yields PREPARED once. READY states after seeks or
     * buffering then pass unreported.
     */
    private var prepared = false

    init {
        player.addListener(object : Player.EventListener {
            override fun onPlaybackStateChanged(state: Int) {
                when (state) {
                    Player.STATE_READY -> if (!prepared) {
                        prepared = true
                        states.onNext(PlayerState.PREPARED)
                    }
                    Player.STATE_ENDED -> states.onNext(PlayerState.ENDED)
                }
            }

            override fun onPlayerError(error: ExoPlaybackException) {
                errors.onNext(PlayerEvent(EventType.ERROR, player.currentPosition, error))
            }
        })
    }

    fun onPlayerState(state: PlayerState): Observable<PlayerState> = states.filter { it == state }

    fun onPlayerEvent(eventType: EventType?): Observable<PlayerEvent> {
        // Each subscriber gets its own timer, and the first tick comes one second after
        // subscribing.
        val progress = Observable.interval(1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .filter { player.isPlaying }
            .map { PlayerEvent(EventType.PROGRESS, player.currentPosition) }
        return when (eventType) {
            EventType.PROGRESS -> progress
            EventType.ERROR -> errors
            // A null type merges progress and errors into one stream.
            null -> Observable.merge(progress, errors)
        }
    }

    /**
     * Single.just emits at once, so init runs on the caller's thread before this returns.
     */
    fun initWithPlayer(init: (player: SimpleExoPlayer) -> Unit): Disposable = Single.just(player).subscribe { p -> init(p) }

    /** Length of the next media in ms (C.TIME_UNSET: plays until stopped); the renderer reads none from the media. */
    var mediaDurationMs = C.TIME_UNSET

    fun prepare(mediaSource: MediaSource) {
        prepared = false
        // Any source other than UrlMediaSource makes the cast throw ClassCastException. Only the
        // uri is kept, paired with mediaDurationMs.
        player.prepare(UrlMediaSource((mediaSource as UrlMediaSource).uri, mediaDurationMs))
    }

    fun release() {
        player.release()
    }
}

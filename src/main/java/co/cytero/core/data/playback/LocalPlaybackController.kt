package co.cytero.core.data.playback

import co.cytero.core.data.playback.player.LocalVideoPlayer
import com.gojuno.koptional.Some
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** Playback on this device; it is enabled while no cast session is connected. */
interface LocalPlaybackController {
    val player: LocalVideoPlayer

    /** Emits when the playback screen is closed. */
    val uiClosed: Observable<Unit>

    fun isEnabled(): Observable<Boolean>
    fun handleUiClosed()

    class Impl(override val player: LocalVideoPlayer, remote: RemotePlaybackController) : LocalPlaybackController {
        private val closed = PublishSubject.create<Unit>()
        private val enabled = remote.remoteVideoPlayer.map { it !is Some }.distinctUntilChanged()

        override val uiClosed: Observable<Unit> = closed

        override fun isEnabled(): Observable<Boolean> = enabled

        override fun handleUiClosed() {
            player.stop()
            closed.onNext(Unit)
        }
    }
}

package co.cytero.core.data.playback

import co.cytero.core.data.entity.VideoInfoEntity
import co.cytero.core.data.playback.player.LocalVideoPlayer
import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/** Playback on this device; it is enabled while no cast session is connected. */
interface LocalPlaybackController : PlaybackController {
    val player: LocalVideoPlayer

    /** Emits when the playback screen is closed. */
    val uiClosed: Observable<Unit>

    fun isEnabled(): Observable<Boolean>
    fun handleUiClosed()

    class Impl(
        override val player: LocalVideoPlayer,
        remotePlaybackController: RemotePlaybackController
    ) : LocalPlaybackController {

        private val video = BehaviorSubject.createDefault<Optional<VideoInfoEntity>>(None)
        private val closed = PublishSubject.create<Unit>()

        override val isPlayerConnected: Observable<Boolean> =
            remotePlaybackController.isPlayerConnected.map { !it }.distinctUntilChanged()
        override val currentVideo: Observable<Optional<VideoInfoEntity>> = video
        override val state: Observable<PlaybackController.State> = player.state
        override val currentProgress: Observable<PlaybackController.Progress> = player.progress
        override val uiClosed: Observable<Unit> = closed

        override fun isEnabled(): Observable<Boolean> = isPlayerConnected

        override fun disconnect() {
            player.stop()
            video.onNext(None)
        }

        override fun startPlayVideo(data: PlaybackController.VideoViewData, position: Long, autoPlay: Boolean) {
            video.onNext(Some(data.playingVideoEntity.video))
            player.play(data, position, autoPlay)
        }

        override fun handleUiClosed() {
            disconnect()
            closed.onNext(Unit)
        }
    }
}

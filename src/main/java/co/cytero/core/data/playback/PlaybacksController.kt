package co.cytero.core.data.playback

import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.data.playback.PlaybackController.State
import co.cytero.core.data.playback.player.RemoteVideoPlayer
import co.cytero.extenstions.rx2.GlobalDisposable
import co.cytero.extenstions.rx2.subscribeNoErrors
import io.reactivex.Observable

/**
 * Plays the queue's videos on the cast receiver while a session is connected, else on this device.
 * A video playing when a session connects moves to the receiver at its position, and back here when
 * the session ends. The players are driven on the main thread.
 */
interface PlaybacksController {
    val state: Observable<State>

    /** Emits when the queue is to be emptied (the playback screen closed). */
    val clearQueueSignal: Observable<Unit>

    /** The queue moved to another video: what plays stops while it loads. */
    fun prepare()
    fun play(data: PlaybackController.VideoViewData)
    fun stop()

    class Impl(
        private val local: LocalPlaybackController,
        remote: RemotePlaybackController,
        private val schedulers: SchedulersSet,
        disposable: GlobalDisposable
    ) : PlaybacksController {

        private var remotePlayer: RemoteVideoPlayer? = null
        private var current: PlaybackController.VideoViewData? = null
        // Whether the local player holds the current video (paused there while it is cast).
        private var localHolds = false

        override val state: Observable<State> = remote.remoteVideoPlayer.switchMap { player ->
            player.toNullable()?.status?.map(::toState) ?: local.player.state
        }
        override val clearQueueSignal: Observable<Unit> = local.uiClosed

        init {
            disposable += remote.remoteVideoPlayer.subscribeNoErrors { player ->
                val wasCasting = remotePlayer != null
                remotePlayer = player.toNullable()
                val data = current ?: return@subscribeNoErrors
                val cast = remotePlayer
                if (cast != null) {
                    val position = if (localHolds) local.player.player.currentPosition else 0
                    local.player.pause()
                    cast.startPlayVideo(data, position)
                } else if (wasCasting && localHolds) {
                    local.player.resume()
                } else if (wasCasting) {
                    localHolds = true
                    local.player.play(data, 0, true)
                }
            }
        }

        override fun prepare() = onMain {
            current = null
            localHolds = false
            local.player.stop()
        }

        override fun play(data: PlaybackController.VideoViewData) = onMain {
            current = data
            localHolds = remotePlayer == null
            remotePlayer?.startPlayVideo(data, 0) ?: local.player.play(data, 0, true)
        }

        override fun stop() = onMain {
            current = null
            localHolds = false
            remotePlayer?.stop() ?: local.player.stop()
        }

        private fun onMain(action: () -> Unit) {
            schedulers.main.scheduleDirect(action)
        }

        private fun toState(status: RemoteVideoPlayer.Status) = when (status) {
            RemoteVideoPlayer.Status.Finished -> State.Ended
            RemoteVideoPlayer.Status.Playing -> State.Playing
            RemoteVideoPlayer.Status.Paused -> State.Pausing
            RemoteVideoPlayer.Status.Buffering -> State.Buffering
            RemoteVideoPlayer.Status.Idle, RemoteVideoPlayer.Status.Unknown -> State.Idle
        }
    }
}

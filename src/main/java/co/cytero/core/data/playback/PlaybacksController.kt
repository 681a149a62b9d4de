package co.cytero.core.data.playback

import co.cytero.common.schedulers.SchedulersSet
import co.cytero.extenstions.rx2.GlobalDisposable
import co.cytero.extenstions.rx2.subscribeNoErrors
import io.reactivex.Observable

/**
 * Plays the queue's videos on the active playback: the cast receiver while a session is connected,
 * else this device. A video playing when a session connects moves to the receiver at its position,
 * and back to this device when the session ends. The players are driven on the main thread.
 */
interface PlaybacksController {
    val state: Observable<PlaybackController.State>

    /** Emits when the queue is to be emptied (the playback screen closed). */
    val clearQueueSignal: Observable<Unit>

    /** The queue moved to another video: what plays stops while it loads. */
    fun prepare()
    fun play(data: PlaybackController.VideoViewData)
    fun stop()

    class Impl(
        private val local: LocalPlaybackController,
        private val remote: RemotePlaybackController,
        private val schedulers: SchedulersSet,
        disposable: GlobalDisposable
    ) : PlaybacksController {

        private var casting = false
        // Whether the local player holds the current video (paused there while it is cast).
        private var localHolds = false
        private var current: PlaybackController.VideoViewData? = null
        private val active get() = if (casting) remote else local

        override val state: Observable<PlaybackController.State> = remote.isPlayerConnected
            .distinctUntilChanged()
            .switchMap { connected -> if (connected) remote.state else local.state }
        override val clearQueueSignal: Observable<Unit> = local.uiClosed

        init {
            disposable += remote.isPlayerConnected.distinctUntilChanged().subscribeNoErrors { connected ->
                casting = connected
                val data = current ?: return@subscribeNoErrors
                if (connected) {
                    val position = if (localHolds) local.player.player.currentPosition else 0
                    local.player.pause()
                    remote.startPlayVideo(data, position, true)
                } else if (localHolds) {
                    local.player.resume()
                } else {
                    localHolds = true
                    local.startPlayVideo(data, 0, true)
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
            localHolds = !casting
            active.startPlayVideo(data, 0, true)
        }

        override fun stop() = onMain {
            current = null
            localHolds = false
            active.disconnect()
        }

        private fun onMain(action: () -> Unit) {
            schedulers.main.scheduleDirect(action)
        }
    }
}

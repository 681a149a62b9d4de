/*
 * Adds a receiver status stream, plus start and stop calls, to the controls shared with the local
 * player.
 */
package co.cytero.core.data.playback.player

import co.cytero.core.data.playback.PlaybackController
import io.reactivex.Observable

/** A player on a cast receiver. */
interface RemoteVideoPlayer : BaseVideoPlayer {
    val status: Observable<Status>

    fun startPlayVideo(data: PlaybackController.VideoViewData, position: Long)
    fun stop()

    enum class Status { Finished, Idle, Playing, Paused, Buffering, Unknown }
}

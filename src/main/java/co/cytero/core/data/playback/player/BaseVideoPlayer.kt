package co.cytero.core.data.playback.player

import co.cytero.core.data.playback.PlaybackController
import io.reactivex.Observable

/** What the player controls need of a local or a remote player. Positions are in milliseconds. */
interface BaseVideoPlayer {
    val progress: Observable<PlaybackController.Progress>

    fun pause()
    fun resume()
    fun seekTo(position: Long)
}

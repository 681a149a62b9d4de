/*
 * Defines the five states the playback controls react to and the two translations into them:
 * playerStateViewDataMapper for the local PlaybackController and RemoteVideoPlayerState.getState
 * for a remote player's status.
 */
package co.cytero.videoapp.ui.viewmodel.playback.controls

import co.cytero.core.data.playback.PlaybackController
import co.cytero.core.data.playback.player.RemoteVideoPlayer
import io.reactivex.functions.Function

/** Player state as the controls show it. */
enum class PlayerStateViewData {
    Idle, Buffering, Playing, Pausing, Ended
}

/** Maps the local player's state to the controls' state. */
val playerStateViewDataMapper = Function<PlaybackController.State, PlayerStateViewData> {
    // Each local state maps to the view state of the same name.
    when (it) {
        PlaybackController.State.Idle -> PlayerStateViewData.Idle
        PlaybackController.State.Buffering -> PlayerStateViewData.Buffering
        PlaybackController.State.Playing -> PlayerStateViewData.Playing
        PlaybackController.State.Pausing -> PlayerStateViewData.Pausing
        PlaybackController.State.Ended -> PlayerStateViewData.Ended
    }
}

/** Maps a cast receiver's status to the controls' state. */
class RemoteVideoPlayerState private constructor() {
    companion object {
        fun getState(status: RemoteVideoPlayer.Status): PlayerStateViewData = when (status) {
            RemoteVideoPlayer.Status.Playing -> PlayerStateViewData.Playing
            RemoteVideoPlayer.Status.Paused -> PlayerStateViewData.Pausing
            RemoteVideoPlayer.Status.Buffering -> PlayerStateViewData.Buffering
            RemoteVideoPlayer.Status.Finished -> PlayerStateViewData.Ended
            // Idle and Unknown both show as Idle, and Paused and Finished become Pausing and
            // Ended.
            RemoteVideoPlayer.Status.Idle, RemoteVideoPlayer.Status.Unknown -> PlayerStateViewData.Idle
        }
    }
}

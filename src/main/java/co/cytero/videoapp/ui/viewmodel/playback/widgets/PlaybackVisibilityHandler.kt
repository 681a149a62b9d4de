package co.cytero.videoapp.ui.viewmodel.playback.widgets

import co.cytero.core.data.playback.LocalPlaybackController

/**
 * Pauses local playback while the screen is not visible, and resumes it when the screen shows again
 * if it was playing when hidden.
 */
class PlaybackVisibilityHandler(private val controller: LocalPlaybackController) : (Boolean) -> Unit {
    private var pausedWhileHidden = false

    override fun invoke(visible: Boolean) {
        val player = controller.player
        if (!visible) {
            pausedWhileHidden = player.player.playWhenReady
            player.pause()
        } else if (pausedWhileHidden) {
            pausedWhileHidden = false
            player.resume()
        }
    }
}

package co.cytero.videoapp.ui.viewmodel.playback.widgets

import co.cytero.core.util.DPLog

/** Reports the local player's errors to the log. */
object PlaybackErrorHandler : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = DPLog.e(error, "Playback error")
}

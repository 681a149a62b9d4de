package co.cytero.core.analytics

import co.cytero.core.analytics.core.Screen
import co.cytero.core.api.model.VideoGroup
import co.cytero.core.api.model.VideoItem
import tv.powr.logger.Log

/**
 * Analytics events, written to the app's logger. The playback events belong to the video of the
 * last videoPlayingInitiated, until a stop or clear ends that session.
 */
object AnalyticsHelper {
    private var video: VideoItem? = null
    private var group: VideoGroup? = null

    @JvmStatic
    fun goingToScreen(screen: Screen) {
        if (screen is Screen.DiscoverCategory) {
            event("screen", "name" to screen.name, "title" to screen.title, "category_id" to screen.categoryId)
        } else {
            event("screen", "name" to screen.name)
        }
    }

    @JvmStatic
    fun failedPlayback(videoItem: VideoItem?, videoGroup: VideoGroup?, reason: FailedReason) =
        event("playback_failed", "video" to videoItem?.uid, "group" to videoGroup?.baseId, "reason" to reason)

    @JvmStatic
    fun videoPlayingInitiated(videoGroup: VideoGroup?, videoItem: VideoItem) {
        video = videoItem
        group = videoGroup
        playbackEvent("playback_initiated")
    }

    @JvmStatic
    fun videoPlayingInProgress(positionMs: Long) {
        if (video != null) playbackEvent("playback_progress", "position_ms" to positionMs)
    }

    @JvmStatic
    fun videoPlayingCompleted(position: Long, duration: Long) {
        if (video != null) playbackEvent("playback_completed", "position_ms" to position, "duration_ms" to duration)
    }

    /** Reports the stop of the current video, if any; [endSession] also ends its session. */
    @JvmStatic
    fun videoPlayingStopped(position: Long, duration: Long, endSession: Boolean) {
        if (video != null) playbackEvent("playback_stopped", "position_ms" to position, "duration_ms" to duration)
        if (endSession) clear(true)
    }

    /** [endSession] forgets the current video, so no more playback events are sent for it. */
    @JvmStatic
    fun clear(endSession: Boolean) {
        if (endSession) {
            video = null
            group = null
        }
    }

    private fun playbackEvent(name: String, vararg params: Pair<String, Any?>) =
        event(name, "video" to video?.uid, "group" to group?.baseId, *params)

    private fun event(name: String, vararg params: Pair<String, Any?>) = Log.d("event" to name, *params)
}

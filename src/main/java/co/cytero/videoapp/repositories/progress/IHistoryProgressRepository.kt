package co.cytero.videoapp.repositories.progress

import android.content.Context
import co.cytero.core.api.model.VideoItem

/** Remembers how far each video was watched. */
interface IHistoryProgressRepository {

    fun saveProgress(videoItem: VideoItem, positionInSec: Long)

    fun getProgressState(video: VideoItem): ProgressState

    /** The saved position and the video's length, in seconds (0 when unknown). */
    data class ProgressState(val positionInSec: Long, val durationInSec: Long) {
        val isStarted: Boolean get() = positionInSec > 0
    }

    /** Positions are kept in the app's preferences, by video uid. */
    class Impl(context: Context) : IHistoryProgressRepository {

        private val prefs = context.getSharedPreferences("history_progress", Context.MODE_PRIVATE)

        override fun saveProgress(videoItem: VideoItem, positionInSec: Long) {
            prefs.edit().putLong(videoItem.uid, positionInSec).apply()
        }

        override fun getProgressState(video: VideoItem): ProgressState {
            val duration = video.mContentDetails?.mDurationInSec?.toLong() ?: video.duration / 1000
            return ProgressState(prefs.getLong(video.uid, 0L), duration)
        }
    }
}

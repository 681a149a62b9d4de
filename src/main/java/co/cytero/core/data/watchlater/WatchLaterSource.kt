/*
 * Stores the saved ids as a JSON array string in private shared preferences and mirrors them in a
 * BehaviorSubject, which every read uses. Each change rebuilds the whole list and writes it back.
 */
package co.cytero.core.data.watchlater

import android.content.Context
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import org.json.JSONArray

/** The ids of the videos the user keeps to watch later, newest first, kept on the device. */
interface WatchLaterSource {
    val content: Observable<List<String>>

    fun isSaved(videoId: String): Boolean
    fun add(videoId: String)
    fun remove(videoId: String)

    /** Removes a saved video, or saves one that isn't. */
    fun toggle(videoId: String) = if (isSaved(videoId)) remove(videoId) else add(videoId)

    class Impl(context: Context) : WatchLaterSource {
        private val prefs = context.getSharedPreferences("watch_later", Context.MODE_PRIVATE)
        private val ids = BehaviorSubject.createDefault(read())

        override val content: Observable<List<String>> = ids

        override fun isSaved(videoId: String) = videoId in ids.value.orEmpty()

        // An id that is already saved moves to the front instead of being duplicated; for example,
        // [b, a] plus a gives [a, b].
        override fun add(videoId: String) = save(listOf(videoId) + (ids.value.orEmpty() - videoId))

        override fun remove(videoId: String) = save(ids.value.orEmpty() - videoId)

        // Synchronized, so the preference write and the emit of one save are not interleaved with
        // another save's.
        @Synchronized
        private fun save(list: List<String>) {
            // apply() writes to storage asynchronously, while the subject is updated right away.
            prefs.edit().putString(KEY, JSONArray(list).toString()).apply()
            ids.onNext(list)
        }

        private fun read(): List<String> {
            val array = JSONArray(prefs.getString(KEY, "[]"))
            return List(array.length(), array::getString)
        }

        private companion object {
            const val KEY = "videos"
        }
    }
}

/*
 * Holds the user's quality choice in a BehaviorSubject that starts at Auto. It offers a fixed
 * list: Auto, then 1080, 720, 480 and 360.
 */
package co.cytero.core.data.playback.quality

import co.cytero.core.data.entity.playback.Quality
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** The qualities offered for the playing video (Auto, or a highest resolution) and the one chosen. */
interface CurrentVideoQualitiesSource {
    val qualities: Observable<List<Quality>>
    val selectedQuality: Observable<Quality>

    fun select(quality: Quality)

    class Impl : CurrentVideoQualitiesSource {
        private val selected = BehaviorSubject.createDefault<Quality>(Quality.Auto)

        override val qualities: Observable<List<Quality>> =
            Observable.just(listOf<Quality>(Quality.Auto) + RESOLUTIONS.map(Quality::Fixed))
        override val selectedQuality: Observable<Quality> = selected

        // Any quality is accepted, including one that is not in the offered list.
        override fun select(quality: Quality) = selected.onNext(quality)

        private companion object {
            val RESOLUTIONS = listOf(1080, 720, 480, 360)
        }
    }
}

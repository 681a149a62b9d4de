package co.cytero.common.funnel.lock

import co.cytero.common.data.IDataRepository
import co.cytero.core.api.model.VideoItem
import co.cytero.core.data.video.LockIconEnabledService
import io.reactivex.Observable
import io.reactivex.functions.BiFunction

/** Which videos show a lock icon: the paid ones the user has not bought. */
interface ILockIconService {

    /** The locked videos among those loaded so far, again on each change of videos or purchases. */
    val lockIconsToShow: Observable<List<VideoItem>>

    class Impl(
        private val dataRepository: IDataRepository,
        private val lockIconEnabledService: LockIconEnabledService
    ) : ILockIconService {

        override val lockIconsToShow: Observable<List<VideoItem>> = Observable.defer {
            // Every channel counts from the start, with no videos until its first page arrives.
            val pages = dataRepository.channels.map { dataRepository.onChannelItemsLoaded(it).startWith(emptyList<VideoItem>()) }
            val videos = if (pages.isEmpty()) Observable.just(emptyList()) else Observable.combineLatest(pages) { lists ->
                lists.flatMap { @Suppress("UNCHECKED_CAST") (it as List<VideoItem>) }
            }
            Observable.combineLatest(
                videos,
                // The owned bundles are read again for every new subscriber.
                lockIconEnabledService.purchasedBundleIds
                    .mergeWith(lockIconEnabledService.update().onErrorComplete()),
                BiFunction { all: List<VideoItem>, owned: Set<String> ->
                    all.filter { video -> video.accessIds().let { it.isNotEmpty() && it.none(owned::contains) } }
                }
            )
        }
    }
}

/** The bundles and rentals that open the video; none for a free one. */
fun VideoItem.accessIds(): List<String> = bundles.orEmpty() + rentals.orEmpty()

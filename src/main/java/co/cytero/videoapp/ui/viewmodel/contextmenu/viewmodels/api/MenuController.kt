/*
 * Holds the video whose context menu is open and derives the menu entries from it. Impl.open
 * pushes the video into a BehaviorSubject, and items maps every value to a fresh entry list or to
 * None. A click runs the matching action through the router or the watch-later source and then
 * calls dismissed, which clears the video and emits on close.
 */
package co.cytero.videoapp.ui.viewmodel.contextmenu.viewmodels.api

import android.content.Context
import co.cytero.core.data.watchlater.WatchLaterSource
import co.cytero.videoapp.R
import co.cytero.videoapp.repositories.progress.IHistoryProgressRepository
import co.cytero.videoapp.ui.viewmodel.contextmenu.ContextItem
import co.cytero.videoapp.ui.viewmodel.contextmenu.ContextVideoItem
import co.cytero.videoapp.ui.viewmodel.contextmenu.DividerItem
import co.cytero.videoapp.ui.viewmodel.contextmenu.MenuRouter
import co.cytero.videoapp.ui.viewmodel.contextmenu.TitledItem
import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

/** The state of the one context menu the app shows at a time, shared by the phone and TV views. */
interface MenuController {
    /** The entries for the open menu; None while no menu is open. */
    val items: Observable<Optional<List<ContextItem>>>
    val close: Observable<Unit>
    fun onItemClicked(item: ContextItem)
    fun dismissed()

    /** Every click acts through [router] and then closes the menu. */
    class Impl(
        private val context: Context,
        private val watchLaterSource: WatchLaterSource,
        private val historyProgressRepository: IHistoryProgressRepository,
        private val router: () -> MenuRouter
    ) : MenuController {

        // Starts at None, so a new subscriber to items sees no menu until open is called. The
        // subject also keeps the last value for onItemClicked to read.
        private val current = BehaviorSubject.createDefault<Optional<ContextVideoItem>>(None)

        // itemsFor runs on each emission and for each subscriber, so the progress and watch-later
        // state are read when the menu opens and are not kept live.
        override val items: Observable<Optional<List<ContextItem>>> = current.map { it.toNullable()?.let(::itemsFor).toOptional() }

        override val close: PublishSubject<Unit> = PublishSubject.create()

        fun open(item: ContextVideoItem) = current.onNext(item.toOptional())

        override fun dismissed() {
            current.onNext(None)
            close.onNext(Unit)
        }

        override fun onItemClicked(item: ContextItem) {
            // A click while no menu is open does nothing.
            val video = current.value?.toNullable() ?: return
            when (item) {
                is TitledItem.PlayItem, is TitledItem.ResumeItem -> router().play(video)
                is TitledItem.InfoItem -> router().showInfo(video)
                is TitledItem.ShareItem -> router().share(video)
                is TitledItem.WatchLaterItem ->
                    if (item.isActive) watchLaterSource.remove(item.video.uid) else watchLaterSource.add(item.video.uid)
            }
            // CloseItem and any other entry have no action of their own and only reach this close.
            dismissed()
        }

        private fun itemsFor(item: ContextVideoItem): List<ContextItem> {
            val video = item.video
            // A started video offers Resume in place of Play, and both of them play through the
            // router.
            val play = if (historyProgressRepository.getProgressState(video).isStarted)
                TitledItem.ResumeItem(android.R.drawable.ic_menu_recent_history, text(R.string.menu_resume))
            else TitledItem.PlayItem(android.R.drawable.ic_media_play, text(R.string.menu_play))
            // The saved flag picks the star icon and the add or remove text. It is also stored on
            // the item, so a click toggles from this snapshot.
            val saved = watchLaterSource.isSaved(video.uid)
            return listOf(
                play,
                TitledItem.InfoItem(android.R.drawable.ic_menu_info_details, text(R.string.menu_info)),
                TitledItem.WatchLaterItem(
                    saved, video,
                    if (saved) android.R.drawable.btn_star_big_on else android.R.drawable.btn_star_big_off,
                    text(if (saved) R.string.remove_from_watch_later else R.string.add_to_watch_later)
                ),
                TitledItem.ShareItem(android.R.drawable.ic_menu_share, text(R.string.menu_share)),
                DividerItem,
                TitledItem.CloseItem(android.R.drawable.ic_menu_close_clear_cancel, text(R.string.menu_close))
            )
        }

        private fun text(id: Int) = context.getString(id)
    }
}

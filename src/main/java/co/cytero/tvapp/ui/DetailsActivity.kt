/*
 * Shows a details screen for one video in a rows fragment. The first row is the item's info block
 * and the second lists the channel's other items through ChannelArrayObjectAdapter. The info row
 * is rebuilt whenever the watch-later list or its permission changes, and InfoDiff turns each
 * rebuild into a narrow payload so that only the button redraws. Clicks on the watch-later button
 * toggle the saved state, and clicks on rows lead to playback or back to the caller. The fragment
 * owns its subscriptions and the related adapter and releases both in onDestroy.
 */
package co.cytero.tvapp.ui

import android.app.Activity
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.RowsSupportFragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ClassPresenterSelector
import androidx.leanback.widget.DiffCallback
import androidx.leanback.widget.HeaderItem
import androidx.leanback.widget.ListRow
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.OnItemViewClickedListener
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.extenstions.rx2.plusAssign
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.tvapp.ChannelArrayObjectAdapter
import co.cytero.tvapp.models.Card
import co.cytero.tvapp.presenters.DetailsPresenterSelector
import co.cytero.tvapp.ui.details.MovieDetailsInfoBlockPresenter
import co.cytero.tvapp.ui.details.MovieDetailsInfoBlockPresenter.Companion.WATCH_LATER_ACTIVE
import co.cytero.tvapp.ui.details.MovieDetailsInfoBlockPresenter.Companion.WATCH_LATER_INVISIBLE
import co.cytero.tvapp.ui.details.MovieDetailsInfoBlockPresenter.Companion.WATCH_LATER_NOT_ACTIVE
import co.cytero.tvapp.ui.details.MovieDetailsInfoBlockPresenter.Companion.WATCH_LATER_VISIBLE
import co.cytero.tvapp.ui.details.MovieInfo
import co.cytero.videoapp.CyteroApplication
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction

/**
 * Details of a movie or series card (extras "itemType", "item", "channel"): its info block and the
 * channel's other items. Play ends the screen with RESULT_OK when it was started for a result,
 * else plays the item; another item plays at once.
 */
class DetailsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment is added only on first creation, because after a configuration change the
        // fragment manager restores the existing DetailsFragment and adding it again would stack a
        // second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, DetailsFragment()).commit()
        }
    }

    class DetailsFragment : RowsSupportFragment() {

        private val disposables = CompositeDisposable()
        private var channelAdapter: ChannelArrayObjectAdapter? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            val component = CyteroApplication.getInstance().appComponent
            // Both extras are cast without checks, so a missing or mistyped extra throws here
            // during onCreate.
            val item = requireActivity().intent.getSerializableExtra("item") as VideoItem
            val channel = requireActivity().intent.getSerializableExtra("channel") as Channel
            val infoPresenter = MovieDetailsInfoBlockPresenter()
            val rows = ArrayObjectAdapter(ClassPresenterSelector()
                .addClassPresenter(MovieInfo::class.java, infoPresenter)
                .addClassPresenter(ListRow::class.java, ListRowPresenter()))
            // The adapter is kept in a field so that onDestroy can dispose it.
            val related = ChannelArrayObjectAdapter(DetailsPresenterSelector(), channel, component.dataRepository)
            channelAdapter = related
            val relatedRow = ListRow(HeaderItem(channel.title), related)
            // This is the first state, shown before any watch-later data arrives; the null diff
            // callback replaces the items outright.
            rows.setItems(listOf(MovieInfo(item), relatedRow), null)
            adapter = rows

            val watchLater = component.watchLaterSource
            // combineLatest emits only after both sources have emitted once, then again on each
            // change of either. The list value is ignored and watchLater.isSaved is asked instead.
            // observeOn moves setItems to the main thread, where InfoDiff compares the new
            // MovieInfo against the old one.
            disposables += Observable.combineLatest(watchLater.content, component.permissionsProvider.isWatchLaterEnabled(),
                BiFunction<List<String>, Boolean, MovieInfo> { _, enabled -> MovieInfo(item, watchLater.isSaved(item.uid), enabled) })
                .observeOn(component.schedulersSet.main)
                .subscribeNoErrors { rows.setItems(listOf(it, relatedRow), InfoDiff) }
            // The presenter reports the clicked MovieInfo; any change that toggling causes in
            // watchLater.content reaches the stream above and redraws the button.
            disposables += infoPresenter.watchLaterClicked.subscribeNoErrors { watchLater.toggle(it.uid) }

            onItemViewClickedListener = OnItemViewClickedListener { _, clicked, _, _ ->
                when (clicked) {
                    is MovieInfo -> requireActivity().run {
                        // return@run leaves the block after starting playback, so setResult and
                        // finish run only when a caller is waiting for a result.
                        if (callingActivity == null) return@run PlaybackActivity.start(this, channel, item)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                    is Card -> PlaybackActivity.start(requireContext(), clicked.channel, clicked.video)
                }
            }
        }

        override fun onDestroy() {
            // The subscriptions end before the related adapter is disposed.
            disposables.dispose()
            channelAdapter?.dispose()
            super.onDestroy()
        }
    }

    /** The info row stays in place; a change of only its watch-later button is a partial update. */
    private object InfoDiff : DiffCallback<Any>() {
        /**
         * Items match by class alone, so the MovieInfo and the ListRow each count as the same item
         * across updates and are never treated as a removal followed by an insertion.
         */
        override fun areItemsTheSame(oldItem: Any, newItem: Any) = oldItem.javaClass == newItem.javaClass

        /**
         * Equality comes from each item's equals; equal contents dispatch no change.
         */
        override fun areContentsTheSame(oldItem: Any, newItem: Any) = oldItem == newItem

        /**
         * This method is asked only when the contents differ. Example: the old item is visible and
         * not saved, and the new one is visible and saved. Then visibility is false and active is
         * true, so the payload is WATCH_LATER_ACTIVE. If both flags changed, null asks for a full
         * rebind. If neither flag changed, the else branch returns the saved-state payload.
         */
        override fun getChangePayload(oldItem: Any, newItem: Any): Any? {
            if (oldItem !is MovieInfo || newItem !is MovieInfo) return null
            val visibility = oldItem.isWatchLaterVisible != newItem.isWatchLaterVisible
            val active = oldItem.isWatchLater != newItem.isWatchLater
            return when {
                visibility && active -> null
                visibility -> if (newItem.isWatchLaterVisible) WATCH_LATER_VISIBLE else WATCH_LATER_INVISIBLE
                else -> if (newItem.isWatchLater) WATCH_LATER_ACTIVE else WATCH_LATER_NOT_ACTIVE
            }
        }
    }
}

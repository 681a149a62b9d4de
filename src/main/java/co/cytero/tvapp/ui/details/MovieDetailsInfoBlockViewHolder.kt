/*
 * Binds a MovieInfo and its ProgressState to header views that are looked up once in the
 * constructor. A bind without payloads sets every view and click listener. A bind with payloads
 * only changes the watch-later button's label or visibility, so the presenter can update that
 * state without rebinding the rest. The watch-later click goes to the constructor callback, and
 * play goes through the row's item click listener with movieInfo as the item.
 */
package co.cytero.tvapp.ui.details

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.leanback.widget.RowPresenter
import co.cytero.core.api.model.VideoItem
import co.cytero.extenstions.find
import co.cytero.extenstions.setVisible
import co.cytero.tvapp.ui.details.MovieDetailsInfoBlockPresenter.Companion.WATCH_LATER_ACTIVE
import co.cytero.tvapp.ui.details.MovieDetailsInfoBlockPresenter.Companion.WATCH_LATER_INVISIBLE
import co.cytero.tvapp.ui.details.MovieDetailsInfoBlockPresenter.Companion.WATCH_LATER_NOT_ACTIVE
import co.cytero.tvapp.ui.details.MovieDetailsInfoBlockPresenter.Companion.WATCH_LATER_VISIBLE
import co.cytero.videoapp.R
import co.cytero.videoapp.repositories.progress.IHistoryProgressRepository.ProgressState

/**
 * Title, description, watch progress, and the play and watch-later buttons. Play is reported
 * as a click on the row's item.
 */
class MovieDetailsInfoBlockViewHolder(
    view: View,
    private val onWatchLaterClicked: (VideoItem) -> Unit
) : RowPresenter.ViewHolder(view) {

    private val title = view.find<TextView>(R.id.details_title)
    private val description = view.find<TextView>(R.id.details_description)
    private val progress = view.find<ProgressBar>(R.id.details_progress)
    private val play = view.find<Button>(R.id.details_play)
    private val watchLater = view.find<Button>(R.id.details_watch_later)

    fun bind(movieInfo: MovieInfo, progressState: ProgressState, payloads: List<Any> = emptyList()) {
        // When payloads are present this block is skipped, and the other views keep whatever the
        // last full bind set.
        if (payloads.isEmpty()) {
            title.text = movieInfo.video.title
            description.text = movieInfo.video.description
            // The bar shows only for a started item with a known length. For example, 5400 s long
            // at 1800 s gives max 5400 and progress 1800, so it is one third filled.
            progress.setVisible(progressState.isStarted && progressState.durationInSec > 0)
            progress.max = progressState.durationInSec.toInt()
            progress.progress = progressState.positionInSec.toInt()
            // The item view argument is null; listeners receive movieInfo as the item, together
            // with this holder and its row.
            play.setOnClickListener { onItemViewClickedListener?.onItemClicked(null, movieInfo, this, row) }
            watchLater.setOnClickListener { onWatchLaterClicked(movieInfo.video) }
            setWatchLaterActive(movieInfo.isWatchLater)
            watchLater.setVisible(movieInfo.isWatchLaterVisible)
        }
        // Payloads that are none of the four constants match no branch and are ignored.
        payloads.forEach {
            when (it) {
                WATCH_LATER_ACTIVE -> setWatchLaterActive(true)
                WATCH_LATER_NOT_ACTIVE -> setWatchLaterActive(false)
                WATCH_LATER_VISIBLE -> watchLater.setVisible(true)
                WATCH_LATER_INVISIBLE -> watchLater.setVisible(false)
            }
        }
    }

    /**
     * Active means the item is already in watch later, so the button offers to remove it.
     */
    private fun setWatchLaterActive(active: Boolean) =
        watchLater.setText(if (active) R.string.remove_from_watch_later else R.string.add_to_watch_later)
}

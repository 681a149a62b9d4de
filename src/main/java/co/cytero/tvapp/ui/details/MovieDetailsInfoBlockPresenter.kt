/*
 * Presents the movie details info row. It inflates a view holder and binds a MovieInfo together
 * with the progress state looked up for its video in the history repository. Binds without
 * payloads take the full row-presenter path. Binds with payloads go straight to the holder for a
 * partial update. Watch-later clicks from every holder funnel into one shared stream.
 */
package co.cytero.tvapp.ui.details

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.RowPresenter
import co.cytero.common.cache.ICacheRepository
import co.cytero.core.api.model.VideoItem
import co.cytero.videoapp.R
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.repositories.progress.IHistoryProgressRepository
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import javax.inject.Inject

class MovieDetailsInfoBlockPresenter : RowPresenter() {
    @Inject
    lateinit var mCacheRepository: ICacheRepository

    @Inject
    lateinit var mHistoryProgressRepository: IHistoryProgressRepository

    private val watchLaterClickedEmitter = PublishSubject.create<VideoItem>()
    val watchLaterClicked: Observable<VideoItem> = watchLaterClickedEmitter

    init {
        // Removes the row header and the dimming on selection for this row.
        headerPresenter = null
        selectEffectEnabled = false
        // Injected in init so that both repositories are set before any bind reads them.
        CyteroApplication.getInstance().appComponent.inject(this)
    }

    override fun createRowViewHolder(parent: ViewGroup): ViewHolder {
        // Each holder gets a callback that pushes the clicked video into the shared emitter, so a
        // single subscriber to watchLaterClicked sees clicks from all holders.
        return MovieDetailsInfoBlockViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.tv_movie_details_info_block, parent, false)
        ) { watchLaterClickedEmitter.onNext(it) }
    }

    override fun onBindViewHolder(viewHolder: Presenter.ViewHolder, item: Any, payloads: List<Any>) {
        // A wrong item or holder type is skipped silently here. With empty payloads, super runs
        // the full bind through onBindRowViewHolder.
        if (payloads.isNotEmpty()) {
            val movieInfo = item as? MovieInfo ?: return
            val holder = viewHolder as? MovieDetailsInfoBlockViewHolder ?: return
            val progressState = mHistoryProgressRepository.getProgressState(movieInfo.video)
            holder.bind(movieInfo, progressState, payloads)
        } else {
            super.onBindViewHolder(viewHolder, item, payloads)
        }
    }

    override fun onBindRowViewHolder(vh: ViewHolder, item: Any) {
        super.onBindRowViewHolder(vh, item)
        // Hard casts: binding anything other than a MovieInfo through this presenter's holder
        // throws ClassCastException.
        val movieInfo = item as MovieInfo
        val parent = vh.view.parent
        // Stretches the row's container to full width so the block is not sized to its content.
        if (parent is ViewGroup) {
            parent.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }

        val holder = vh as MovieDetailsInfoBlockViewHolder

        val progressState = mHistoryProgressRepository.getProgressState(movieInfo.video)
        holder.bind(movieInfo, progressState)

    }

    companion object {

        const val WATCH_LATER_NOT_ACTIVE = "watch_later_not_active"
        const val WATCH_LATER_ACTIVE = "watch_later_active"
        const val WATCH_LATER_VISIBLE = "watch_later_visible"
        const val WATCH_LATER_INVISIBLE = "watch_later_invisible"
    }

}

/*
 * Inflates the featured card layout into a ThumbnailCardViewHolder and binds each Card as
 * thumbnail view data with an empty logo URL. Binding also sets a long-click listener that hands
 * the card to the injected callback. Unbinding resets the holder and removes that listener, so a
 * recycled view cannot report a stale card.
 */
package co.cytero.tvapp.presenters

import android.view.ViewGroup
import co.cytero.extenstions.dpToPx
import co.cytero.extenstions.inflate
import co.cytero.tvapp.models.Card
import co.cytero.tvapp.ui.widgets.viewholders.BaseViewHolder
import co.cytero.tvapp.ui.widgets.viewholders.ThumbnailCardViewHolder
import co.cytero.tvapp.ui.widgets.viewholders.viewdata.VideoViewData
import co.cytero.videoapp.R

class FeaturedCardPresenter(private val onLongClick: (Card) -> Unit) :
    WrappablePresenter<BaseViewHolder<in VideoViewData>, Card>() {

    override fun onCreateRealViewHolder(parent: ViewGroup): BaseViewHolder<VideoViewData> =
        ThumbnailCardViewHolder(inflate(parent, R.layout.tv_card_featured, false))

    override fun onBindViewHolder(viewHolder: BaseViewHolder<in VideoViewData>, item: Card) {
        // The image URL is requested at the card width converted from dp to pixels; a card without
        // a thumbnail gets a null URL.
        viewHolder.bind(
            VideoViewData.ThumbnailViewData(
                videoUid = item.video?.uid.orEmpty(),
                title = item.title.orEmpty(),
                url = item.thumbnail?.getUrl(item.width.dpToPx(viewHolder.itemView.context)),
                logoUrl = ""
            )
        )
        viewHolder.itemView.setOnLongClickListener { onLongClick(item); true }
    }

    override fun onUnbindViewHolder(vh: BaseViewHolder<in VideoViewData>) {
        vh.unbind()
        vh.itemView.setOnLongClickListener(null)
    }
}

/*
 * Two card models share videoUid, title and a nullable image url; with a null url
 * ThumbnailCardViewHolder loads no image, and only the thumbnail variant also has a logo url.
 */
package co.cytero.tvapp.ui.widgets.viewholders.viewdata

/** What a TV card shows. */
sealed class VideoViewData {
    abstract val videoUid: String
    abstract val title: String
    abstract val url: String?

    data class ThumbnailViewData(
        override val videoUid: String,
        override val title: String,
        override val url: String?,
        val logoUrl: String
    ) : VideoViewData()

    data class PosterViewData(
        override val videoUid: String,
        override val title: String,
        override val url: String?
    ) : VideoViewData()
}

package co.cytero.tvapp.ui.details

import co.cytero.core.api.model.VideoItem

/** The details header: the item and the state of its watch-later button. */
data class MovieInfo(
    val video: VideoItem,
    val isWatchLater: Boolean = false,
    val isWatchLaterVisible: Boolean = false
)

package co.cytero.videoapp.ui.viewmodel.contextmenu

import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem

/** The video a context menu is opened for, with the channel it was shown in. */
data class ContextVideoItem(val channel: Channel, val video: VideoItem)

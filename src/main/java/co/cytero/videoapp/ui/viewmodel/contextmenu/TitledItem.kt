/*
 * Defines the context menu entries that carry an icon resource id and a title. As a sealed set,
 * code that handles a TitledItem can match every kind exhaustively. Only WatchLaterItem holds
 * extra state: whether it is active and the video it applies to.
 */
package co.cytero.videoapp.ui.viewmodel.contextmenu

import co.cytero.core.api.model.VideoItem

sealed class TitledItem: ContextItem {

    abstract val iconId: Int

    abstract val title: String

    data class InfoItem(
        override val iconId: Int,
        override val title: String
    ): TitledItem()

    data class WatchLaterItem(
        val isActive: Boolean,
        val video: VideoItem,
        override val iconId: Int,
        override val title: String
    ): TitledItem()

    data class CloseItem(
        override val iconId: Int,
        override val title: String
    ): TitledItem()

    data class ShareItem(
        override val iconId: Int,
        override val title: String
    ): TitledItem()

    data class PlayItem(
        override val iconId: Int,
        override val title: String
    ): TitledItem()

    data class ResumeItem(
        override val iconId: Int,
        override val title: String
    ): TitledItem()
}

package co.cytero.videoapp.ui.viewmodel.playback.settings.watchlater

import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.data.watchlater.WatchLaterSource

/** Toggles a video in the watch-later list (called for signed-in users). */
interface WatchLaterProcessor {
    fun process(playingVideoEntity: PlayingVideoEntity)

    class Impl(private val watchLaterSource: WatchLaterSource) : WatchLaterProcessor {
        override fun process(playingVideoEntity: PlayingVideoEntity) =
            watchLaterSource.toggle(playingVideoEntity.video.id.id)
    }
}

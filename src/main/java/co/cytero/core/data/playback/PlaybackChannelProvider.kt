package co.cytero.core.data.playback

import co.cytero.core.api.model.VideoItem
import co.cytero.core.data.entity.ChannelInfoEntity
import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.data.entity.VideoGroupEntity
import co.cytero.core.data.entity.toVideoInfoEntity
import co.cytero.videoapp.api.CyteroApi
import io.reactivex.Single

/** The videos a channel plays, in the API's order (its first page), ads left out. */
interface PlaybackChannelProvider {
    fun getChannelVideos(channel: ChannelInfoEntity): Single<List<PlayingVideoEntity>>

    class Impl(private val api: CyteroApi) : PlaybackChannelProvider {
        override fun getChannelVideos(channel: ChannelInfoEntity): Single<List<PlayingVideoEntity>> =
            api.getChannelVideos(channel.id.value, 0)
                .map { items -> items.filterNot { it.isAds }.map { it.toPlayingVideoEntity(channel) } }
    }
}

fun VideoItem.toPlayingVideoEntity(group: VideoGroupEntity): PlayingVideoEntity =
    if (isLiveEvent) PlayingVideoEntity.LiveEvent(toVideoInfoEntity(), group)
    else PlayingVideoEntity.Video(toVideoInfoEntity(), group)

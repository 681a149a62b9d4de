package co.cytero.core.data.playback

import co.cytero.core.data.entity.PlaylistInfoEntity
import co.cytero.core.data.entity.VideoInfoEntity
import co.cytero.videoapp.api.CyteroApi
import com.gojuno.koptional.Optional
import io.reactivex.Single

/** The videos of a playlist (its first page from the API), ads left out. */
interface VideoInfoProvider {
    fun getPlaylistVideos(playlist: PlaylistInfoEntity): Single<Optional<List<VideoInfoEntity>>>

    class Impl(private val api: CyteroApi) : VideoInfoProvider {
        override fun getPlaylistVideos(playlist: PlaylistInfoEntity): Single<Optional<List<VideoInfoEntity>>> =
            api.getChannelVideos(playlist.id.value, 0).map(VideoInfoListMapper())
    }
}

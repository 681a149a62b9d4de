package co.cytero.common.playback

import co.cytero.core.api.model.VideoItem
import co.cytero.core.data.entity.VideoId
import co.cytero.core.data.video.VideoUrlProvider
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

/** Makes a video item playable: fills in its url and url type. */
interface IPrepareManager {
    fun prepare(videoItem: VideoItem): Single<VideoItem>
}

/** Asks the play-url API for the item's url; fails with a LoadUrlException when it cannot be played. */
class UrlPrepareManager(private val videoUrlProvider: VideoUrlProvider) : IPrepareManager {
    override fun prepare(videoItem: VideoItem): Single<VideoItem> =
        videoUrlProvider.getVideoUrlData(VideoId(videoItem.uid))
            .subscribeOn(Schedulers.io())
            .map {
                videoItem.url = it.url.value
                videoItem.urlType = it.url.urlType
                videoItem
            }
}

/*
 * Defines the player contract: callers observe connection status, the current video, player state
 * and position/duration as streams, and drive playback with startPlayVideo and disconnect.
 */
package co.cytero.core.data.playback

import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.data.entity.VideoInfoEntity
import co.cytero.core.data.playback.ads.VmapAds
import co.cytero.core.data.video.UrlData
import com.gojuno.koptional.Optional
import io.reactivex.Observable

interface PlaybackController {

    val isPlayerConnected: Observable<Boolean>
    val currentVideo: Observable<Optional<VideoInfoEntity>>
    val state: Observable<State>
    val currentProgress: Observable<Progress>

    fun disconnect()
    fun startPlayVideo(data: VideoViewData, position: Long, autoPlay: Boolean)

    enum class State {
        Idle, Buffering, Pausing, Playing, Ended
    }

    data class Progress(
        val position: Long,
        val duration: Long
    )

    /**
     * Carries what startPlayVideo needs: the stream URL, the entity being played, and ad data,
     * which is null when there are no ads.
     */
    data class VideoViewData(
        val url: UrlData,
        val playingVideoEntity: PlayingVideoEntity,
        val ads: VmapAds?
    )
}

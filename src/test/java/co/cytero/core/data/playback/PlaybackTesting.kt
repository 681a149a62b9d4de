package co.cytero.core.data.playback

import android.os.Looper
import androidx.mediarouter.media.MediaRouter
import co.cytero.core.api.model.AdsConfig
import co.cytero.core.data.entity.ChannelId
import co.cytero.core.data.entity.ChannelInfoEntity
import co.cytero.core.data.entity.PlayingVideoEntity
import co.cytero.core.data.entity.VideoId
import co.cytero.core.data.entity.VideoInfoEntity
import co.cytero.core.data.video.UrlData
import co.cytero.videoapp.CyteroApplication
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.gson.Gson
import org.robolectric.Shadows.shadowOf
import tv.powr.core.data.entity.playback.ads.VideoAdsInfo
import java.time.Duration
import java.util.concurrent.TimeUnit

/** Shared helpers of the playback tests. */
object PlaybackTesting {
    val app get() = CyteroApplication.getInstance().appComponent

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * androidx MediaRouter keeps its router in a static that outlives each test's framework state:
     * tests that may create it drop it before and after they run.
     */
    fun resetMediaRouter() = MediaRouter::class.java.getDeclaredField("sGlobal").run {
        isAccessible = true
        set(null, null)
    }

    /** The track selection's parameters of [player], which the app sets through its track selector. */
    fun parameters(player: SimpleExoPlayer) = (player.trackSelector as DefaultTrackSelector).parameters

    /** Whether [player]'s text renderer (the captions) is on. */
    fun captionsShown(player: SimpleExoPlayer) =
        !parameters(player).getRendererDisabled((0 until player.rendererCount).single { player.getRendererType(it) == C.TRACK_TYPE_TEXT })

    fun adsConfig(json: String): AdsConfig = Gson().fromJson(json, AdsConfig::class.java)

    fun video(id: String, durationSec: Long = 60, channel: String = "c", live: Boolean = false): PlayingVideoEntity {
        val info = VideoInfoEntity(VideoId(id), "Video $id", null, durationSec, null, VideoAdsInfo(null, null, null, null))
        val group = ChannelInfoEntity(ChannelId(channel), "Channel $channel", null)
        return if (live) PlayingVideoEntity.LiveEvent(info, group) else PlayingVideoEntity.Video(info, group)
    }

    fun urlData(id: String) = UrlData(UrlData.Url("http://127.0.0.1/media/$id.m3u8", "hls"), false, null)

    /** The API's channel as the app's channel entity. */
    fun channel(id: String): ChannelInfoEntity =
        app.api.getDirectoryChannels("main").blockingGet().first { it.channelId == id }
            .let { ChannelInfoEntity(ChannelId(it.channelId), it.title, it.adsConfig) }

    /** Waits for the queue's Success for the given video. */
    fun awaitSuccess(videoId: String): PlaybackQueueController.State.Success = app.playbackQueueController.state
        .ofType(PlaybackQueueController.State.Success::class.java)
        .filter { it.data.playingVideoEntity.video.id.id == videoId }
        .timeout(20, TimeUnit.SECONDS).blockingFirst()
}

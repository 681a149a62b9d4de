package co.cytero.videoapp.ui.viewmodel.playback

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import co.cytero.core.data.playback.PlaybackTesting.resetMediaRouter
import co.cytero.core.data.playback.ads.AdsController
import co.cytero.stubserver.StubApiServer
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.PlaybackActivity
import co.cytero.videoapp.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.Closeable
import java.time.Duration

/** The phone playback screen opened for a video of a channel on the stub server. */
class PlaybackScreen(channelId: String, videoId: String) : Closeable {
    init {
        resetMediaRouter()
    }
    private val server = StubApiServer.start(0).also { System.setProperty("cytero.api.url", it.baseUrl()) }
    val component get() = CyteroApplication.getInstance().appComponent
    val player get() = component.localPlaybackController.player.player
    val controller = run {
        val channel = component.api.getDirectoryChannels("main").blockingGet().first { it.channelId == channelId }
        val video = component.api.getChannelVideos(channelId, 0).blockingGet().first { it.uid == videoId }
        val launcher = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlaybackActivity.start(launcher, channel, video)
        Robolectric.buildActivity(PlaybackActivity::class.java, shadowOf(launcher).nextStartedActivity).setup()
    }
    val activity: PlaybackActivity get() = controller.get()
    val controls: View get() = view<ViewGroup>(R.id.view_player_controls).getChildAt(0)

    fun <T : View> view(id: Int): T = activity.findViewById(id)

    /** Runs the main looper, and the player's clock with it, until [done] holds. */
    fun await(done: () -> Boolean) {
        repeat(500) {
            if (done()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        fail("timed out")
    }

    fun contentPlaying() = player.isPlaying && !player.isPlayingAd

    fun adState(): AdsController.AdState = component.adsController.state.blockingFirst()

    /** Lets [millis] of real time pass (the controls' hide timer runs on the computation threads). */
    fun sleep(millis: Long) {
        Thread.sleep(millis)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun click(id: Int) {
        view<View>(id).performClick()
        idle()
    }

    /** Shows the controls with a tap and opens the settings sheet from the toolbar. */
    fun openSettings(): BottomSheetDialog {
        if (controls.visibility != View.VISIBLE) click(R.id.view_player_controls)
        click(R.id.more_action)
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    override fun close() {
        controller.pause().stop().destroy()
        server.stop()
    }
}

/*
 * Checks the leanback playback controls of PlaybackActivity on streams from the stub server. play
 * launches the activity through PlaybackActivity.start from a plain activity and rebuilds it from
 * the recorded intent. It then waits until the fragment's glue is prepared. action finds a primary
 * control by its type. The tests click controls through onActionClicked and check pausing, rewind
 * and fast-forward steps, captions toggled through PlayerSettingsDialog, the watch-later thumbs
 * action, clamping at the end on a player built by hand, and the live-event layout.
 */
package co.cytero.tvapp

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.view.View
import android.view.accessibility.CaptioningManager
import android.widget.Button
import androidx.leanback.app.VideoSupportFragmentGlueHost
import androidx.leanback.widget.Action
import androidx.leanback.widget.*
import co.cytero.common.playback.ExoPlaybackManager
import co.cytero.core.api.model.Channel
import co.cytero.core.data.playback.PlaybackTesting.captionsShown
import co.cytero.tvapp.ui.PlaybackActivity
import co.cytero.tvapp.ui.PlayerSettingsDialog
import co.cytero.tvapp.ui.VideoConsumptionExampleFragment
import co.cytero.tvapp.ui.VideoPlayerGlue
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.R
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ext.leanback.LeanbackPlayerAdapter
import com.google.android.exoplayer2.source.UrlMediaSource
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PlaybackControlsTest : TvTest() {

    /**
     * Set by play and read later for dialogs and views, so each test must call play first.
     */
    private lateinit var activity: PlaybackActivity

    private fun play(channel: Channel, uid: String): VideoConsumptionExampleFragment {
        // start needs an activity to launch from; its recorded intent then builds the real
        // PlaybackActivity.
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlaybackActivity.start(from, channel, component.api.getChannelVideos(channel.channelId, 0).blockingGet().first { it.uid == uid })
        activity = Robolectric.buildActivity(PlaybackActivity::class.java, shadowOf(from).nextStartedActivity).setup().get()
        // single throws if the activity holds any number of fragments other than one.
        val fragment = activity.supportFragmentManager.fragments.single() as VideoConsumptionExampleFragment
        waitUntil { fragment.glue?.isPrepared == true }
        return fragment
    }

    /**
     * Returns null when the row has no action of that type; the live-event test uses this to show
     * that rewind is absent.
     */
    private inline fun <reified T : Action> VideoPlayerGlue.action() = controlsRow.primaryActionsAdapter.items().filterIsInstance<T>().firstOrNull()

    @Test
    fun theControlsPlaySeekSwitchCaptionsAndToggleWatchLater() {
        // Captions are enabled in the system settings before playback starts, so the player starts
        // with captions shown, as checked below.
        shadowOf(CyteroApplication.getInstance().getSystemService(Context.CAPTIONING_SERVICE) as CaptioningManager).setEnabled(true)
        val fragment = play(Channel("news", "News", "any"), "n1")
        val glue = fragment.glue!!
        assertTrue(glue.isPlaying)

        // Playback starts on its own; this action pauses it, and the seeks below run while paused.
        glue.onActionClicked(glue.action<PlaybackControlsRow.PlayPauseAction>())
        assertFalse(glue.isPlaying)
        glue.playerAdapter.seekTo(20_000)
        // Each rewind steps back 15 seconds: 20000 becomes 5000, and the next step would give
        // -10000 but is held at 0.
        glue.onActionClicked(glue.action<PlaybackControlsRow.RewindAction>())
        assertEquals(5_000, glue.currentPosition)
        glue.onActionClicked(glue.action<PlaybackControlsRow.RewindAction>())
        assertEquals(0, glue.currentPosition)
        // the stub's streams have no known length
        glue.onActionClicked(glue.action<PlaybackControlsRow.FastForwardAction>())
        assertEquals(0, glue.currentPosition)

        glue.onActionClicked(glue.action<PlaybackControlsRow.ClosedCaptioningAction>())
        // The captions action opens PlayerSettingsDialog instead of toggling directly; the
        // dialog's captions button is the toggle.
        waitUntil { activity.supportFragmentManager.fragments.any { it is PlayerSettingsDialog } }
        lateinit var player: SimpleExoPlayer
        // The fragment's manager field is private, so reflection reads it, and withPlayer hands
        // over the player for the captions checks.
        ReflectionHelpers.getField<ExoPlaybackManager>(fragment, "manager").withPlayer { player = it }
        assertTrue(captionsShown(player))
        activity.findViewById<Button>(R.id.player_settings_captions).performClick()
        // Each press flips captions; the test waits for the player to reflect each change.
        waitUntil { !captionsShown(player) }
        activity.findViewById<Button>(R.id.player_settings_captions).performClick()
        waitUntil { captionsShown(player) }

        // The thumbs action serves as the watch-later toggle: outline while the item is not saved,
        // solid once it is.
        val watchLater = glue.action<PlaybackControlsRow.ThumbsAction>()!!
        assertEquals(PlaybackControlsRow.ThumbsAction.INDEX_OUTLINE, watchLater.index)
        glue.onActionClicked(watchLater)
        waitUntil { watchLater.index == PlaybackControlsRow.ThumbsAction.INDEX_SOLID }
        assertTrue(component.watchLaterSource.isSaved("n1"))
    }

    @Test
    fun fastForwardClampsAtTheEnd() {
        val fragment = play(Channel("news", "News", "any"), "n1")
        // A separate player on a URL source of 60000 ms gives a known length, which the stub's own
        // streams lack.
        val player = SimpleExoPlayer.Builder(fragment.requireContext()).build()
        player.prepare(UrlMediaSource(Uri.parse(server.baseUrl() + "n1.m3u8"), 60_000))
        waitUntil { player.playbackState == Player.STATE_READY }
        // The glue is built on that player with a 100 ms update period and a fresh subject;
        // setting host attaches it to the fragment.
        val glue = VideoPlayerGlue(fragment, LeanbackPlayerAdapter(fragment.requireContext(), player, 100), PublishSubject.create(), false)
        glue.host = VideoSupportFragmentGlueHost(fragment)

        // From 50000 a fast-forward step would pass 60000, so the glue stops at the source's end
        // of 60000.
        player.seekTo(50_000)
        glue.onActionClicked(glue.action<PlaybackControlsRow.FastForwardAction>())
        assertEquals(60_000, player.currentPosition)
    }

    @Test
    fun aLiveEventHasNoSeekingAndShowsTheLiveLabelInsteadOfTheSeekBarAndTimes() {
        val fragment = play(Channel("live", "Live", "liveEvents"), "l1")
        // A live event's controls row has no rewind action.
        assertEquals(null, fragment.glue!!.action<PlaybackControlsRow.RewindAction>())

        val view = fragment.requireView()
        // Each of the seek bar and time views must be GONE once the live label shows.
        waitUntil { view.findViewById<View>(R.id.live_label)?.visibility == View.VISIBLE }
        for (id in listOf(R.id.playback_progress, R.id.current_time, R.id.separate_time, R.id.total_time)) {
            assertEquals(View.GONE, view.findViewById<View>(id).visibility)
        }
    }
}

/*
 * Opens the playback settings sheet from a PlaybackScreen and checks its rows and the choices they
 * lead to. Rows are looked up by id, and options() reads the radio buttons of the latest
 * bottom-sheet dialog, which both the quality picker and the captions picker use. tap clicks a
 * view and then calls the screen's idle before the test reads anything. The tests cover the
 * quality picker and the player's height limit, the quality row during an ad, the captions row and
 * its on/off picker, and watch later for anonymous and signed-in viewers.
 */
package co.cytero.videoapp.ui.viewmodel.playback

import android.content.Context
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.accessibility.CaptioningManager
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.TextView
import co.cytero.core.data.entity.playback.Quality
import co.cytero.core.data.playback.PlaybackTesting.captionsShown
import co.cytero.core.data.playback.PlaybackTesting.parameters
import co.cytero.core.data.playback.ads.AdsController.AdState
import co.cytero.videoapp.EmailAuthActivity
import co.cytero.videoapp.R
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlaybackSettingsTest {

    /**
     * The !! turns a row id missing from the sheet into a NullPointerException at once, so the
     * test fails on that line.
     */
    private fun BottomSheetDialog.row(id: Int) = findViewById<View>(id)!!

    /**
     * Only for rows that are TextViews; any other view fails the cast with ClassCastException.
     */
    private fun BottomSheetDialog.text(id: Int) = (row(id) as TextView).text.toString()

    /** The latest sheet's options, as the captions and quality dialogs list them. */
    private fun options() = ((ShadowDialog.getLatestDialog() as BottomSheetDialog)
        .findViewById<ViewGroup>(com.google.android.material.R.id.design_bottom_sheet)!!.getChildAt(0) as ViewGroup)
        .let { list -> List(list.childCount) { list.getChildAt(it) as RadioButton } }

    private fun PlaybackScreen.tap(view: View) {
        view.performClick()
        idle()
    }

    @Test
    fun theSettingsButtonOpensTheSheetAndThePickedQualityIsUsed() = PlaybackScreen("movies", "m2").use { s ->
        s.await { s.contentPlaying() }
        val sheet = s.openSettings()
        assertTrue(sheet.isShowing)
        // No one is signed in here and nothing is saved, so the row offers adding.
        assertEquals(s.activity.getString(R.string.add_to_watch_later), sheet.text(R.id.watch_later_title))
        assertEquals(VISIBLE, sheet.row(R.id.share).visibility)
        // The captions row stays gone while system captioning is off; the captions test below
        // shows it only after turning captioning on.
        assertEquals(GONE, sheet.row(R.id.closed_captions).visibility)
        assertEquals(VISIBLE, sheet.row(R.id.video_quality).visibility)
        assertEquals("Auto", sheet.text(R.id.video_quality_subtitle))

        // Tapping the quality row closes the sheet and opens the picker, so the options are read
        // only after the sheet has gone.
        s.tap(sheet.row(R.id.video_quality))
        s.await { !sheet.isShowing }
        val options = options()
        assertEquals(listOf("Auto", "1080p", "720p", "480p", "360p"), options.map { it.text.toString() })
        // Index 2 is 720p in the list checked above.
        s.tap(options[2])
        s.await { !ShadowDialog.getLatestDialog().isShowing }
        // The pick is checked at both ends: in the selected-quality source and in the player's
        // track parameters, whose max video height becomes 720.
        assertEquals(Quality.Fixed(720), s.component.currentVideoQualitiesSource.selectedQuality.blockingFirst())
        val player = s.player as SimpleExoPlayer
        assertEquals(720, parameters(player).maxVideoHeight)
        // A reopened sheet shows the pick in the row's subtitle.
        val again = s.openSettings()
        assertEquals("720p", again.text(R.id.video_quality_subtitle))
        s.tap(again.row(R.id.video_quality))
        s.await { !again.isShowing }
        // Index 0 is Auto, which lifts the height limit to Int.MAX_VALUE.
        s.tap(options()[0])
        assertEquals(Int.MAX_VALUE, parameters(player).maxVideoHeight)
    }

    @Test
    fun theQualityRowIsHiddenWhileAnAdPlays() = PlaybackScreen("movies", "m2").use { s ->
        s.await { s.adState() == AdState.Playing }
        // The same sheet stays open while the ad ends, so the row's visibility must follow the ad
        // state as it changes.
        val sheet = s.openSettings()
        assertEquals(GONE, sheet.row(R.id.video_quality).visibility)
        s.await { s.adState() == AdState.Idle }
        assertEquals(VISIBLE, sheet.row(R.id.video_quality).visibility)
    }

    @Test
    fun theCaptionsRowShowsOnlyWithCaptionsAndSwitchesThemOffAndOn() = PlaybackScreen("live", "l1").use { s ->
        s.await { s.contentPlaying() }
        val sheet = s.openSettings()
        // With system captioning off, live event l1 gets no captions row.
        assertEquals(GONE, sheet.row(R.id.closed_captions).visibility)
        sheet.dismiss()

        val captioning = s.activity.getSystemService(Context.CAPTIONING_SERVICE) as CaptioningManager
        // Turning system captioning on through the shadow makes a newly opened sheet show the row.
        shadowOf(captioning).setEnabled(true)
        val withCaptions = s.openSettings()
        assertEquals(VISIBLE, withCaptions.row(R.id.closed_captions).visibility)
        s.tap(withCaptions.row(R.id.closed_captions))
        s.await { !withCaptions.isShowing }
        val options = options()
        // Option 0 is checked while captions are on; option 1 turns them off both in the saved
        // settings and on the player.
        assertTrue(options[0].isChecked)
        val player = s.player as SimpleExoPlayer
        assertTrue(captionsShown(player))
        s.tap(options[1])
        assertFalse(s.component.captionsSettingService.settings.blockingFirst().isEnabled)
        assertFalse(captionsShown(player))
        val again = s.openSettings()
        s.tap(again.row(R.id.closed_captions))
        s.await { !again.isShowing }
        // Choosing option 0 again brings the captions back on the player.
        s.tap(options()[0])
        assertTrue(captionsShown(player))
    }

    @Test
    fun watchLaterAsksAnAnonymousUserToSignInAndTogglesForASignedInOne() = PlaybackScreen("live", "l1").use { s ->
        s.await { s.contentPlaying() }
        // With no one signed in, watch later starts the email sign-in for a result instead of
        // saving.
        s.tap(s.openSettings().row(R.id.watch_later))
        val signIn = shadowOf(s.activity).nextStartedActivityForResult
        assertEquals(EmailAuthActivity::class.java.name, signIn.intent.component?.className)
        // The test pins the request code that the screen passes with this sign-in.
        assertEquals(1098, signIn.requestCode)
        assertFalse(s.component.watchLaterSource.isSaved("l1"))

        // Signing in through the test component lets the same row save directly.
        s.component.authService.signIn("viewer@example.com")
        val sheet = s.openSettings()
        s.tap(sheet.row(R.id.watch_later))
        assertTrue(s.component.watchLaterSource.isSaved("l1"))
        // Saving also closes the sheet.
        assertFalse(sheet.isShowing)
        val again = s.openSettings()
        // A fresh sheet then offers removal, and tapping it unsaves l1.
        assertEquals(s.activity.getString(R.string.remove_from_watch_later), again.text(R.id.watch_later_title))
        s.tap(again.row(R.id.watch_later))
        assertFalse(s.component.watchLaterSource.isSaved("l1"))
    }
}

/*
 * Drives the TV launcher against the stub server and checks what clicking a card on the first,
 * featured, page starts. featured waits for that page's rows and returns the first row's cards,
 * and click hands a card straight to the page's item-click listener. Each test then reads the
 * intents Robolectric recorded. A movie opens DetailsActivity for a result, and a RESULT_OK reply
 * starts PlaybackActivity. Episodes and started live events play directly, while a live event that
 * has not begun shows LiveEventInactiveFragment in place.
 */
package co.cytero.tvapp

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.tvapp.models.Card
import co.cytero.tvapp.models.CardListRow
import co.cytero.tvapp.ui.DetailsActivity
import co.cytero.tvapp.ui.MainActivity
import co.cytero.tvapp.ui.PlaybackActivity
import co.cytero.tvapp.ui.fragments.ChannelRowsFragment
import co.cytero.tvapp.ui.liveevent.LiveEventInactiveFragment
import co.cytero.videoapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenCardTest : TvTest() {

    /**
     * The item travels as a serializable extra under "video"; a missing or other-typed extra
     * throws on the cast and fails the test.
     */
    private fun Intent.video() = getSerializableExtra("video") as VideoItem

    /**
     * page selects header 0 and waits for its view; this then waits for at least one row. Tests
     * use cards 0, 2 and 3, so they rely on the stub's featured row keeping that order.
     */
    private fun featured(activity: MainActivity): Pair<ChannelRowsFragment, List<Card>> {
        val page = activity.main.page<ChannelRowsFragment>(0)
        waitUntil { page.adapter.size() > 0 }
        return page to (page.adapter.get(0) as CardListRow).adapter.items().map { it as Card }
    }

    /**
     * The view holders and row are passed as null, so this covers how the listener routes by card
     * and not any view handling.
     */
    private fun ChannelRowsFragment.click(card: Card) = onItemViewClickedListener.onItemClicked(null, card, null, null)

    @Test
    fun aMovieCardOpensDetailsAndItsResultOkPlaysIt() {
        val activity = launchTv()
        val (page, cards) = featured(activity)

        page.click(cards[0])
        // The details screen must be started for a result, so that its reply comes back to
        // MainActivity.
        val details = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DetailsActivity::class.java.name, details.intent.component?.className)
        with(details.intent) {
            // Item type, uid and channel id are compared as one list, so a failure shows all three
            // at once.
            assertEquals(listOf("movie_featured", "m1", "movies"), listOf(getStringExtra("itemType"),
                (getSerializableExtra("item") as VideoItem).uid, (getSerializableExtra("channel") as Channel).channelId))
        }

        // Replays a RESULT_OK reply from DetailsActivity; MainActivity answers by starting
        // playback of the same item, m1.
        shadowOf(activity).receiveResult(details.intent, Activity.RESULT_OK, null)
        val played = shadowOf(activity).nextStartedActivity
        assertEquals(PlaybackActivity::class.java.name, played.component?.className)
        assertEquals("m1", played.video().uid)
    }

    @Test
    fun episodesAndStartedLiveEventsPlayAndALiveEventNotStartedShowsItsScreen() {
        val activity = launchTv()
        val (page, cards) = featured(activity)
        // Unlike the movie, an episode (card 2) and a started live event (card 3) start
        // PlaybackActivity with no details screen between.
        page.click(cards[2])
        assertEquals("e1", shadowOf(activity).nextStartedActivity.video().uid)
        page.click(cards[3])
        assertEquals("l1", shadowOf(activity).nextStartedActivity.video().uid)

        val live = Channel("live", "Live", "liveEvents")
        // l2 is made into a card with Utils.createCardsList under a channel of type liveEvents
        // before it is clicked.
        val notStarted = component.api.getChannelVideos("live", 0).blockingGet().first { it.uid == "l2" }
        page.click(Utils.createCardsList(live, 0, listOf(notStarted))[0])
        // The test waits until the inactive screen replaces what frame_container holds.
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.frame_container) is LiveEventInactiveFragment }
        val screen = activity.supportFragmentManager.findFragmentById(R.id.frame_container)!!.requireView()
        assertEquals(listOf("Season opener", "Live"), listOf(R.id.live_event_title, R.id.live_event_channel)
            .map { screen.findViewById<TextView>(it).text.toString() })
        // No activity is started for a live event that has not begun.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun detailsBindProgressUpdateWatchLaterAndReturnOkOnPlay() {
        // 2700 of progress is saved for m1 before the screen opens, so the details screen must
        // read it when it binds.
        val movie = component.api.getChannelVideos("movies", 0).blockingGet().first { it.uid == "m1" }
        component.historyProgressRepository.saveProgress(movie, 2700)
        val intent = Intent().putExtra("itemType", "movie").putExtra("item", movie)
            .putExtra("channel", Channel("movies", "Movies", "movies"))
        val activity = Robolectric.buildActivity(DetailsActivity::class.java, intent).setup().get()
        // Makes the screen behave as if MainActivity had started it for a result, as in the first
        // test.
        shadowOf(activity).setCallingActivity(ComponentName(activity, MainActivity::class.java))
        waitUntil { activity.findViewById<TextView>(R.id.details_title) != null }
        fun <T : TextView> text(id: Int) = activity.findViewById<T>(id).text.toString()

        assertEquals("The Long Road", text<TextView>(R.id.details_title))
        val progress = activity.findViewById<ProgressBar>(R.id.details_progress)
        // The bar shows the saved 2700; the test expects 5400 as its max for m1.
        assertEquals(listOf(2700, 5400), listOf(progress.progress, progress.max))
        assertEquals(activity.getString(R.string.add_to_watch_later), text<Button>(R.id.details_watch_later))

        activity.findViewById<Button>(R.id.details_watch_later).performClick()
        // The label changes only after the click is handled, so the test waits for it before
        // checking that m1 is saved.
        waitUntil { text<Button>(R.id.details_watch_later) == activity.getString(R.string.remove_from_watch_later) }
        assertTrue(component.watchLaterSource.isSaved("m1"))

        activity.findViewById<Button>(R.id.details_play).performClick()
        // Play does not start playback here. It sets RESULT_OK and finishes, and MainActivity
        // starts PlaybackActivity, as the first test shows.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(activity.isFinishing)
    }
}

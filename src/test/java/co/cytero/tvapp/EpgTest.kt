/*
 * Checks the TV guide, EpgFragment, on page 2 of the main screen. Opening the guide is tracked as
 * a screen event, and the channel list shows each channel's name and programmes. Clicking a locked
 * channel starts BundlesActivity for a result, with that channel's bundle ids. When the server
 * stops before the guide loads, the error view replaces the channel list.
 */
package co.cytero.tvapp

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.cytero.core.data.entity.BundleId
import co.cytero.core.data.entity.EpgChannelId
import co.cytero.core.ui.viewmodel.bundles.BundleArgs
import co.cytero.tvapp.ui.EpgFragment
import co.cytero.tvapp.ui.activity.BundlesActivity
import co.cytero.videoapp.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class EpgTest : TvTest() {

    /**
     * Index of the guide among the main screen's pages.
     */
    private val epgRow = 2

    @Test
    fun theGuideIsTrackedListsTheChannelsAndALockedChannelOpensItsBundles() {
        val activity = launchTv()
        val epg = activity.main.page<EpgFragment>(epgRow).requireView()
        // The screen event is read from Robolectric's captured log output.
        assertTrue(ShadowLog.getLogs().any { it.msg.contains("event=screen, name=epg") })

        val list = epg.findViewById<RecyclerView>(R.id.epg_channels)
        waitUntil { list.findViewHolderForAdapterPosition(4) != null }
        // Waits for position 4 so that all five rows are bound before they are read.
        val rows = (0..4).map { list.findViewHolderForAdapterPosition(it)!!.itemView as TextView }
        // Each row's text begins with the channel name, separated from the programmes by three
        // spaces.
        assertEquals(listOf("News", "Movies", "Harbour Town", "Live", "Premium"), rows.map { it.text.split("   ")[0] })
        assertTrue(rows[0].text.contains("00:00 News bulletin 1"))

        rows[4].performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val intent = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(BundlesActivity::class.java.name, intent.component?.className)
        // Takes the only BundleArgs among the extras, whatever key it was stored under.
        val args = intent.extras!!.keySet().map { intent.extras!!.get(it) }.filterIsInstance<BundleArgs>().single()
        assertEquals(listOf(BundleId("b-premium")), args.bundleIds)
        assertEquals(EpgChannelId("premium"), args.playableId)
    }

    @Test
    fun anEpgErrorShowsTheErrorView() {
        val main = launchTv().main
        // Waits until the guide page exists before stopping the server, so the guide's own load is
        // what fails.
        waitUntil { (main.adapter?.size() ?: 0) > epgRow }
        server.stop()
        val epg = main.page<EpgFragment>(epgRow).requireView()

        waitUntil { epg.findViewById<View>(R.id.epg_error).visibility == View.VISIBLE }
        assertEquals(View.GONE, epg.findViewById<View>(R.id.epg_channels).visibility)
    }
}

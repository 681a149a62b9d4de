/*
 * Checks what the main activity's router does, using a PhoneScreen opened per test and closed by
 * use. Fragment navigation is verified through the support fragment manager, and activity launches
 * through Robolectric's queue of started intents. The three extension helpers read the next
 * for-result launch, the next plain launch and the fragment currently in the main container. Each
 * launch is taken off the queue once it has been read, so successive next() and started() calls
 * see successive launches.
 */
package co.cytero.videoapp.ui

import android.content.Intent
import android.widget.TextView
import co.cytero.common.data.LoadUrlException
import co.cytero.core.data.entity.BundleId
import co.cytero.core.data.entity.VideoId
import co.cytero.core.ui.viewmodel.bundles.BundleArgs
import co.cytero.videoapp.*
import co.cytero.videoapp.playback.VideoPlayerActivity
import co.cytero.videoapp.ui.base.BaseDialogFragment
import co.cytero.videoapp.ui.base.BaseFragment
import co.cytero.videoapp.ui.fragment.channeldetails.ChannelDetailsFragment
import co.cytero.videoapp.ui.fragment.channels.ChannelsFragment
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainRouterTest {

    /**
     * Robolectric removes the intent from its queue when it is read, so each call returns the
     * following for-result launch.
     */
    private fun PhoneScreen.next() = shadowOf(activity).nextStartedActivityForResult
    private fun PhoneScreen.started() = shadowOf(activity).nextStartedActivity
    /**
     * The fragment held in the main container, which the navigation checks compare by type.
     */
    private fun PhoneScreen.shown() = activity.supportFragmentManager.findFragmentById(R.id.fragment)

    @Test
    fun aChannelOpensItsDetailsOnTheBackStackAndBackReturns() = PhoneScreen().use { s ->
        s.row("News").performClick()
        s.await { s.shown() is ChannelDetailsFragment }
        // The back-stack entry is named after the details fragment's class, which is what a back
        // action pops.
        assertEquals(ChannelDetailsFragment::class.java.name, s.activity.supportFragmentManager.getBackStackEntryAt(0).name)
        // Going back must bring the channels list back into the container.
        s.activity.router.executeBackAction()
        s.await { s.shown() is ChannelsFragment }
    }

    @Test
    fun infoCachesTheVideoAndNamesItsGroup() = PhoneScreen().use { s ->
        s.await { s.rows().isNotEmpty() }
        s.activity.router.showInfo(news, video("""{"uid":"x1","title":"Extra"}"""))
        val info = s.next()
        // The request code 1095 and the CHANNEL_ID extra are what the info launch is expected to
        // carry.
        assertEquals(1095, info.requestCode)
        assertEquals("news", info.intent.getStringExtra("CHANNEL_ID"))
        // The info activity is built only from the launched intent, yet it shows the video's title
        // and group name.
        val screen = Robolectric.buildActivity(InfoActivity::class.java, info.intent).setup().get()
        assertEquals("Extra", screen.findViewById<TextView>(R.id.info_title).text)
        assertEquals("News", screen.findViewById<TextView>(R.id.info_group).text)
    }

    @Test
    fun subscriptionsSignInShareDialogsAndLiveEvents() = PhoneScreen().use { s ->
        val router = s.activity.router
        val ids = listOf(BundleId("b-sports"))
        // Payment-required path: the playable id inside the exception must reach the screen's
        // bundle_args.
        router.showSubscriptionScreen(LoadUrlException.PaymentRequired.Bundle("pay", VideoId("l1"), ids[0], ids, emptyList()), null)
        assertEquals(VideoId("l1"), s.next().intent.getParcelableExtra<BundleArgs>("bundle_args")!!.playableId)
        // With request code 7 and origin "live", the launch must carry the code and
        // "from_channel_item" as its origin extra.
        router.showSubscriptionScreen(ids, ids, "live", null, 7)
        s.next().let {
            assertEquals(7, it.requestCode)
            assertEquals("from_channel_item", it.intent.getStringExtra(SubscriptionsActivity.EXTRA_FROM))
        }
        // The true argument turns into the skip-button extra of the sign-in launch.
        router.showAuthScreen("from_test", true, 9)
        assertTrue(s.next().intent.getBooleanExtra("EXTRA_SHOW_SKIP_BUTTON", false))

        val live = video("""{"uid":"l1","videoType":"liveEvent"}""")
        // commitNow attaches the fragment synchronously, so it is already added when
        // shareLiveEvent uses it.
        val fragment = BaseFragment().also { s.activity.supportFragmentManager.beginTransaction().add(it, null).commitNow() }
        router.shareLiveEvent(fragment, news, live)
        // Sharing launches a chooser. Its wrapped intent's text must end with the live event's
        // "/video/l1" path.
        assertTrue(s.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/video/l1"))
        router.playLiveEvent(live, news)
        assertEquals(PlaybackActivity::class.java.name, s.started().component!!.className)
        s.activity.playVideo(news, video("""{"uid":"n1"}"""))
        assertEquals(VideoPlayerActivity::class.java.name, s.started().component!!.className)

        // replaceToFragment only schedules a transaction, so the pending transactions are run
        // before the fragment is looked up by its class-name tag.
        router.replaceToFragment(BaseDialogFragment())
        s.activity.supportFragmentManager.executePendingTransactions()
        assertNotNull(s.activity.supportFragmentManager.findFragmentByTag(BaseDialogFragment::class.java.name))
    }
}

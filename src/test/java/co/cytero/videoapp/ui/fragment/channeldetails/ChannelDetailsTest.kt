/*
 * Tests lock icons on channel rows and the channel selection stream of ChannelViewModel. A row
 * counts as locked when its end compound drawable, at index 2 of compoundDrawablesRelative, is
 * set. The UI tests run inside a PhoneScreen. The unit tests feed a fake lock service or a fake
 * purchased-bundle source and read the last emitted list.
 */
package co.cytero.videoapp.ui.fragment.channeldetails

import co.cytero.common.funnel.lock.ILockIconService
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.core.data.entity.BundleId
import co.cytero.core.data.entity.VideoId
import co.cytero.core.data.video.LockIconEnabledService
import co.cytero.core.ui.viewmodel.bundles.BundleArgs
import co.cytero.videoapp.*
import io.reactivex.Completable
import io.reactivex.Observable
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChannelDetailsTest {

    @Test
    fun paidVideosNotBoughtShowALockAndOpenTheirBundles() = PhoneScreen().use { s ->
        s.row("Premium").performClick()
        // Index 2 of the relative drawables is the end drawable, so exactly two rows must show a
        // lock there.
        s.await { s.rows().count { it.compoundDrawablesRelative[2] != null } == 2 }
        assertEquals(listOf("Premium concert", "New release"),
            s.rows().filter { it.compoundDrawablesRelative[2] != null }.map { it.text.toString() })

        s.row("Premium concert").performClick()
        val args = shadowOf(s.activity).nextStartedActivityForResult.intent.getParcelableExtra<BundleArgs>("bundle_args")!!
        // Clicking a locked video opens the bundle screen with the bundles that unlock it, in this
        // order, plus the video id and title.
        assertEquals(listOf(BundleId("b-premium"), BundleId("b-p1")), args.bundleIds)
        assertEquals(VideoId("p1"), args.playableId)
        assertEquals("Premium concert", args.metadata?.title)
    }

    @Test
    fun selectedChannelComesOnceVisibleThenOnEachChange() {
        val model = ChannelViewModel(object : ILockIconService {
            // The lock service never emits, so only channel selection drives this model.
            override val lockIconsToShow = Observable.never<List<VideoItem>>()
        })
        val selected = model.channelSelected.test()
        val movies = Channel("movies", "Movies", "movies")

        model.setChannel(news); idle()
        selected.assertNoValues()
        model.screenVisible(); idle()
        model.setChannel(movies); idle()
        model.screenVisible(); idle()
        // Setting a channel before the screen is visible emits nothing, and becoming visible emits
        // it. A change while visible emits at once, and becoming visible again repeats the current
        // channel, giving news, movies, movies.
        selected.assertValues(news, movies, movies)
    }

    @Test
    fun boughtBundlesAndRentalsAndFreeVideosShowNoLock() = PhoneScreen().use { s ->
        s.await { s.rows().isNotEmpty() }
        val data = s.component.dataRepository
        // Loads every channel's items first, so the lock service below sees all videos.
        data.channels.forEach { data.onChannelItemsLoaded(it).blockingFirst() }
        // Builds a lock service whose only purchased ids are those given, and returns the uids of
        // the last emitted list of videos to lock.
        fun locked(vararg owned: String) = ILockIconService.Impl(data, object : LockIconEnabledService {
            override val purchasedBundleIds = Observable.just(owned.toSet())
            override fun update() = Completable.complete()
            override fun notifyBundlePurchased() = Unit
        }).lockIconsToShow.test().values().last().map { it.uid }

        assertEquals(listOf("p1", "p2"), locked())
        // Owning b-p1 unlocks p1 alone. b-premium together with r-p2 leaves nothing locked.
        assertEquals(listOf("p2"), locked("b-p1"))
        assertEquals(emptyList<String>(), locked("b-premium", "r-p2"))
    }
}

/*
 * Checks the TV browse page, ChannelRowsFragment, against the stub data. It looks at the order of
 * rows and the card types in the Featured row. It checks paging, where binding an item at a set
 * distance from a row's end loads more. It checks that the Watch later row shows and hides as
 * saved videos change, and which card presenter each selector picks for each card type.
 */
package co.cytero.tvapp

import co.cytero.tvapp.models.Card
import co.cytero.tvapp.models.Card.Type.*
import co.cytero.tvapp.models.CardListRow
import co.cytero.tvapp.presenters.DetailsPresenterSelector
import co.cytero.tvapp.presenters.DiscoverPresenterSelector
import co.cytero.tvapp.presenters.FeaturedCardPresenter
import co.cytero.tvapp.presenters.PosterCardPresenter
import co.cytero.tvapp.presenters.StandardCardPresenter
import co.cytero.tvapp.ui.fragments.ChannelRowsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseTest : TvTest() {

    /**
     * Every item of the page adapter is a CardListRow; any other item type throws here.
     */
    private fun ChannelRowsFragment.rows() = adapter.items().map { it as CardListRow }

    /**
     * first() throws when no row has that title.
     */
    private fun ChannelRowsFragment.cards(title: String) =
        rows().first { it.cardRow.title == title }.adapter.items().map { it as Card }

    @Test
    fun categoryShowsTheFeaturedRowFirstThenARowPerChannel() {
        val page = launchTv().main.page<ChannelRowsFragment>(0)
        waitUntil { page.adapter.size() > 0 }

        // Featured comes first, followed by one row per channel in server order.
        assertEquals(listOf("Featured", "Movies", "Harbour Town", "News"), page.rows().map { it.cardRow.title })
        val featured = page.cards("Featured")
        assertEquals(listOf(MOVIE_FEATURED, SERIES_FEATURED, EPISODE_FEATURED, LIVE_EVENT_FEATURED), featured.map { it.type })
        // Featured cards all use a 640x360 size.
        assertTrue(featured.all { it.width == 640 && it.height == 360 })
        // m1 has no channel, only its primary channel id: a movies channel is built from it
        assertEquals(listOf("movies", "movies"), featured[0].channel.let { listOf(it.channelId, it.type) })
        assertEquals("series", featured[1].channel.channelId)
        waitUntil { page.cards("Movies").isNotEmpty() }
        assertEquals(listOf("m1", "m2"), page.cards("Movies").map { it.video.uid })
    }

    @Test
    fun aRowAsksForMoreWhenTheItemTailSizeFromItsEndIsBound() {
        val page = launchTv().main.page<ChannelRowsFragment>(0)
        // News first loads 20 items.
        waitUntil { page.adapter.size() > 0 && page.cards("News").size == 20 }
        val news = page.rows()[3].adapter

        // With 20 items, binding index 11 or 9 loads nothing; only index 10, exactly 10 from the
        // end, asks for more, and the next page adds 5 items.
        news.get(11)
        news.get(9)
        // Gives any request started by those binds time to finish, so an unwanted load would show
        // up in the size.
        settle()
        assertEquals(20, news.size())
        news.get(10)
        waitUntil { news.size() == 25 }
    }

    @Test
    fun theWatchLaterRowShowsTheSavedVideosNewestFirstOnlyWhileItHasItems() {
        val page = launchTv().main.page<ChannelRowsFragment>(0)
        waitUntil { page.adapter.size() > 0 }
        // Returns null while the Watch later row is absent, which tells a missing row apart from
        // an empty one.
        fun saved() = if (page.rows().none { it.cardRow.title == "Watch later" }) null else page.cards("Watch later").map { it.video.uid }

        component.watchLaterSource.add("m2")
        component.watchLaterSource.add("n1")
        // n1 was saved last and is listed first.
        waitUntil { saved() == listOf("n1", "m2") }
        component.watchLaterSource.remove("n1")
        waitUntil { saved() == listOf("m2") }
        component.watchLaterSource.remove("m2")
        // Removing the last saved video removes the row entirely.
        waitUntil { saved() == null }
    }

    @Test
    fun selectorsGivePostersForSeriesAndMoviesAndFeaturedOrStandardCardsOtherwise() {
        // Asks both selectors for the presenter of a bare card of the given type.
        fun presenters(type: Card.Type) = Card().apply { this.type = type }.let {
            listOf(DiscoverPresenterSelector().getPresenter(it), DetailsPresenterSelector().getPresenter(it)).map { p -> p.javaClass }
        }
        for (type in listOf(SERIES, MOVIE)) assertEquals(List(2) { PosterCardPresenter::class.java }, presenters(type))
        for (type in listOf(VIDEO, EPISODE, LIVE_EVENT, MOVIE_FEATURED)) {
            assertEquals(listOf(FeaturedCardPresenter::class.java, StandardCardPresenter::class.java), presenters(type))
        }
    }
}

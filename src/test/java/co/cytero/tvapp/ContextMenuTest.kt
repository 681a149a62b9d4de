/*
 * Checks the TV context menu opened by a long press on a Movies card. The helper binds m2's card
 * view through its presenter and long-presses it, then waits for ContextMenuGuidedFragment to show
 * its actions. The tests check that the actions match the controller's titled items, that clicking
 * Watch later saves m2 and closes the menu, and that back dismisses the menu. If other code pops
 * the menu, the next back press reaches the activity.
 */
package co.cytero.tvapp

import android.widget.FrameLayout
import androidx.leanback.app.GuidedStepSupportFragment
import co.cytero.tvapp.models.CardListRow
import co.cytero.tvapp.ui.MainActivity
import co.cytero.tvapp.ui.contextmenu.ContextMenuGuidedFragment
import co.cytero.tvapp.ui.fragments.ChannelRowsFragment
import co.cytero.videoapp.ui.viewmodel.contextmenu.TitledItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ContextMenuTest : TvTest() {

    /** Long-presses the card of m2 in the Movies row, as its card view reports it. */
    private fun longPressMovie(activity: MainActivity): ContextMenuGuidedFragment {
        val page = activity.main.page<ChannelRowsFragment>(0)
        // Row 1 is Movies; at least two cards are needed so that index 1 (m2) exists.
        waitUntil { page.adapter.size() > 1 && (page.adapter.get(1) as CardListRow).adapter.size() > 1 }
        val row = (page.adapter.get(1) as CardListRow).adapter
        val presenter = row.getPresenter(row.get(1))
        // The view holder is created and bound outside any RecyclerView; binding attaches the
        // card's long-click handling.
        val holder = presenter.onCreateViewHolder(FrameLayout(activity))
        presenter.onBindViewHolder(holder, row.get(1))
        holder.view.performLongClick()
        fun menu() = GuidedStepSupportFragment.getCurrentGuidedStepSupportFragment(activity.supportFragmentManager)
        // The guided fragment can appear before its actions are filled, so the wait is for
        // non-empty actions.
        waitUntil { (menu() as? ContextMenuGuidedFragment)?.actions?.isNotEmpty() == true }
        return menu() as ContextMenuGuidedFragment
    }

    @Test
    fun aLongPressShowsTheTitledItemsAndAClickActsAndCloses() {
        val menu = longPressMovie(launchTv())
        val titled = component.contextMenuController.items.blockingFirst().toNullable()!!.filterIsInstance<TitledItem>()
        // Actions follow the titled items one to one and in the same order, so an item's index is
        // also the index of its action.
        assertEquals(titled.map { it.title }, menu.actions.map { it.title.toString() })
        menu.onGuidedActionClicked(menu.actions[titled.indexOfFirst { it is TitledItem.WatchLaterItem }])
        waitUntil { !menu.isAdded }
        assertTrue(component.watchLaterSource.isSaved("m2"))
    }

    @Test
    fun backDismissesTheMenu() {
        val activity = launchTv()
        val menu = longPressMovie(activity)

        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { !menu.isAdded }
        // Dismissing with back runs no action, so m2 stays unsaved.
        assertFalse(component.watchLaterSource.isSaved("m2"))
    }

    @Test
    fun aMenuPoppedByOtherCodeLeavesBackToTheScreen() {
        val activity = launchTv()
        val menu = longPressMovie(activity)

        activity.supportFragmentManager.popBackStack()
        waitUntil { !menu.isAdded }
        activity.onBackPressedDispatcher.onBackPressed()
        // With the menu gone, back reaches the activity and finishes it.
        assertTrue(activity.isFinishing)
    }
}

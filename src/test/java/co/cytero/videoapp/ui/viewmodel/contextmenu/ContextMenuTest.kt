/*
 * Tests the video context menu: the bottom sheet view model bound to a fake MenuController, and
 * the real MenuController wired to a recording router. FakeController's BehaviorSubject hands its
 * current items to the sheet on bind and counts dismiss callbacks. The fields from context onwards
 * are rebuilt for each test instance, so routed starts empty and controller shares the app's
 * watch-later and progress repositories.
 */
package co.cytero.videoapp.ui.viewmodel.contextmenu

import android.content.res.Configuration
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.util.ActivityHolder
import co.cytero.extenstions.getScreenSize
import co.cytero.videoapp.*
import co.cytero.videoapp.ui.viewmodel.contextmenu.viewmodels.ContextMenu
import co.cytero.videoapp.ui.viewmodel.contextmenu.viewmodels.api.MenuController
import com.gojuno.koptional.Optional
import com.gojuno.koptional.toOptional
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric.setupActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class ContextMenuTest {

    /**
     * The sheet's action rows, taken from its RecyclerView.
     */
    private fun BottomSheetDialog.rows() = findViewById<RecyclerView>(R.id.context_actions)!!.kids()
    /**
     * A row that is not a TextView maps to null, as the fifth entry of the long-press test
     * expects.
     */
    private fun texts(rows: List<android.view.View>) = rows.map { (it as? TextView)?.text?.toString() }

    @Test
    fun longPressedVideoShowsTheSheetAndAClickActsAndCloses() = PhoneScreen().use { s ->
        s.row("News").performClick()
        s.row("News bulletin 1").performLongClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        // Waits until all six rows are bound before reading their texts.
        s.await { sheet.rows().size == 6 }
        assertEquals(listOf("Play", "Info", s.activity.getString(R.string.add_to_watch_later), "Share", null, "Close"), texts(sheet.rows()))

        // Row 2 is the watch-later action. Clicking it saves n1 and closes the sheet.
        sheet.rows()[2].performClick()
        s.await { !sheet.isShowing }
        assertTrue(s.component.watchLaterSource.isSaved("n1"))
    }

    private class FakeController(vararg items: ContextItem) : MenuController {
        /**
         * A BehaviorSubject, so a sheet bound later still receives the current items.
         */
        override val items = BehaviorSubject.createDefault<Optional<List<ContextItem>>>(items.toList().toOptional())
        override val close = PublishSubject.create<Unit>()
        var dismissals = 0
        override fun onItemClicked(item: ContextItem) = Unit
        override fun dismissed() { dismissals++ }
    }

    private val play = TitledItem.PlayItem(0, "Play")

    /**
     * Binds a new view model and view to the activity, runs the looper so the sheet is shown, and
     * returns the latest dialog.
     */
    private fun open(activity: AppCompatActivity, controller: MenuController): BottomSheetDialog {
        ContextMenu.ViewModel.Impl(controller, SchedulersSet.Impl()).bind(ContextMenu.View.Impl(ActivityHolder.Impl(activity)))
        idle()
        return ShadowDialog.getLatestDialog() as BottomSheetDialog
    }

    private fun activity() = setupActivity(AppCompatActivity::class.java)

    @Test
    fun dismissingLosingVisibilityOrRotatingClosesTheMenu() {
        val controller = FakeController(play)
        open(activity(), controller).dismiss()
        idle()
        assertEquals(1, controller.dismissals)

        val hidden = org.robolectric.Robolectric.buildActivity(AppCompatActivity::class.java).setup()
        open(hidden.get(), controller)
        hidden.pause().stop()
        assertEquals(2, controller.dismissals)

        val rotated = activity()
        open(rotated, controller)
        rotated.onConfigurationChanged(Configuration().apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
        assertEquals(3, controller.dismissals)
    }

    @Test
    fun newItemsReplaceTheRowsOfAnOpenSheet() {
        val controller = FakeController(play, TitledItem.InfoItem(0, "Info"))
        val sheet = open(activity(), controller)
        assertEquals(listOf("Play", "Info"), texts(sheet.rows()))
        // Pushing a shorter list into an open sheet must replace its rows rather than append to
        // them.
        controller.items.onNext(listOf<ContextItem>(play).toOptional())
        idle()
        assertEquals(listOf("Play"), texts(sheet.rows()))
    }

    @Test
    @Config(qualifiers = "sw600dp")
    fun onTabletsTheSheetTakesTwoThirdsOfTheScreenWidth() {
        val activity = activity()
        val width = open(activity, FakeController(play)).window!!.attributes.width
        // On an sw600dp screen the sheet is two thirds of the screen width, rounded. For example,
        // a width of 1200 gives 800.
        assertEquals((activity.getScreenSize().width * 2f / 3f).roundToInt(), width)
    }

    private val context = CyteroApplication.getInstance()
    private val app = context.appComponent
    private val routed = mutableListOf<String>()
    /**
     * The router lambda records each routed action by name in routed.
     */
    private val controller = MenuController.Impl(context, app.watchLaterSource, app.historyProgressRepository) {
        object : MenuRouter {
            override fun showMenu(item: ContextVideoItem) = Unit
            override fun play(item: ContextVideoItem) { routed += "play" }
            override fun showInfo(item: ContextVideoItem) { routed += "info" }
            override fun share(item: ContextVideoItem) { routed += "share" }
        }
    }
    /**
     * Null once the menu has been closed.
     */
    private fun items() = controller.items.blockingFirst().toNullable()

    @Test
    fun aStartedVideoOffersResumeAndASavedOneItsRemoval() {
        val started = video("""{"uid":"m1","contentDetails":{"durationInSec":600}}""")
        // Progress of 60 on a 600-second video, which puts a resume item first. Being saved to
        // watch later turns item 2 into its removal.
        app.historyProgressRepository.saveProgress(started, 60)
        app.watchLaterSource.add("m1")
        controller.open(ContextVideoItem(news, started))
        val items = items()!!
        assertTrue(items[0] is TitledItem.ResumeItem)
        val watchLater = items[2] as TitledItem.WatchLaterItem
        assertEquals(context.getString(R.string.remove_from_watch_later), watchLater.title)

        val closes = controller.close.test()
        // The click removes m1 from watch later, emits one close and clears the items.
        controller.onItemClicked(watchLater)
        assertFalse(app.watchLaterSource.isSaved("m1"))
        assertEquals(1, closes.valueCount())
        assertNull(items())
    }

    @Test
    fun eachActionGoesToTheRouterOnlyWhileTheMenuIsOpen() {
        val item = ContextVideoItem(news, video("""{"uid":"n1"}"""))
        // The menu is reopened for each index, because an action click closes it. Indices 0, 1 and
        // 3 route play, info and share.
        for (index in listOf(0, 1, 3)) {
            controller.open(item)
            controller.onItemClicked(items()!![index])
        }
        // A click made while the menu is closed must route nothing, so routed holds only three
        // entries.
        controller.onItemClicked(play)
        assertEquals(listOf("play", "info", "share"), routed)
    }
}

/*
 * Checks when the launcher shows its tutorial notification. A TestScheduler replaces the
 * computation scheduler, so time moves only when the test advances it. shown selects a row,
 * settles the main looper, advances test time and reports whether the notification view is
 * visible.
 */
package co.cytero.tvapp

import android.view.View
import co.cytero.tvapp.ui.MainFragment
import co.cytero.videoapp.R
import co.cytero.videoapp.data.Session
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.AfterClass
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TutorialTest : TvTest() {

    companion object {
        private val time = TestScheduler()

        // before the app (and its schedulers) is made
        @BeforeClass @JvmStatic
        fun computationOnTestTime() = RxJavaPlugins.setComputationSchedulerHandler { time }

        /**
         * Clears the Rx hooks so that later test classes run on real schedulers.
         */
        @AfterClass @JvmStatic
        fun reset() = RxJavaPlugins.reset()
    }

    private lateinit var main: MainFragment

    /**
     * A null row keeps the current selection. Settling before and after the time step lets the
     * selection's and the timers' main-thread work run.
     */
    private fun shown(row: Int? = null, seconds: Long = 0): Boolean {
        row?.let(main::setSelectedPosition)
        settle()
        time.advanceTimeBy(seconds, TimeUnit.SECONDS)
        settle()
        return main.requireActivity().findViewById<View>(R.id.tutorial_notification).visibility == View.VISIBLE
    }

    @Test
    fun theTutorialShowsForTenSecondsOnContentRowsPausingOnEpgAndSettings() {
        main = launchTv().main
        waitUntil { (main.adapter?.size() ?: 0) == 4 }
        assertTrue(shown(0))
        assertTrue(shown(seconds = 4))
        // Time on these rows is paused, not counted: 30 seconds on row 2 adds nothing to the 4
        // already counted.
        assertFalse(shown(2, 30)) // EPG
        assertFalse(shown(3)) // settings
        // 4 counted seconds plus 5 more make 9, still short of ten, so the flag is not yet saved.
        assertTrue(shown(1, 5))
        assertFalse(Session.getInstance().wasTutorialNotificationShown())

        // At 10 seconds the notification hides. One more second saves the flag, and selecting row
        // 0 afterwards no longer shows it.
        assertFalse(shown(seconds = 1))
        shown(seconds = 1)
        assertTrue(Session.getInstance().wasTutorialNotificationShown())
        assertFalse(shown(0))
    }
}

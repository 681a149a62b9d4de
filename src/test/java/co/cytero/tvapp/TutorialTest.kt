package co.cytero.tvapp

import android.view.View
import co.cytero.tvapp.ui.MainFragment
import co.cytero.videoapp.R
import co.cytero.videoapp.data.Session
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TutorialTest : TvTest() {

    private val time = TestScheduler()

    @Before
    fun computationOnTestTime() = RxJavaPlugins.setComputationSchedulerHandler { time }

    @After
    fun reset() = RxJavaPlugins.reset()

    private fun MainFragment.notification() = requireActivity().findViewById<View>(R.id.tutorial_notification)

    private fun MainFragment.select(row: Int) {
        setSelectedPosition(row)
        settle()
        time.triggerActions()
        settle()
    }

    private fun MainFragment.advance(seconds: Long) {
        time.advanceTimeBy(seconds, TimeUnit.SECONDS)
        settle()
    }

    @Test
    fun theTutorialShowsForTenSecondsOnContentRowsPausingOnEpgAndSettings() {
        val main = launchTv().main
        waitUntil { (main.adapter?.size() ?: 0) == 4 }
        main.select(0)
        assertEquals(View.VISIBLE, main.notification().visibility)

        main.advance(4)
        main.select(2) // EPG
        assertEquals(View.GONE, main.notification().visibility)
        main.advance(30)
        main.select(1)
        assertEquals(View.VISIBLE, main.notification().visibility)
        main.advance(5)
        assertEquals(View.VISIBLE, main.notification().visibility)
        assertFalse(Session.getInstance().wasTutorialNotificationShown())

        main.advance(1)
        assertEquals(View.GONE, main.notification().visibility)
        main.advance(1)
        assertTrue(Session.getInstance().wasTutorialNotificationShown())
        main.select(0)
        assertEquals(View.GONE, main.notification().visibility)
    }
}

/*
 * Drives a FragmentActivity through its lifecycle with Robolectric and checks ActivityHolder. Its
 * visibility streams follow start and stop. A back press is consumed while systemBackPressed has a
 * subscriber, and after that subscriber disposes, the activity's default back handling finishes
 * it.
 */
package co.cytero.core.util

import androidx.fragment.app.FragmentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityHolderTest {

    @Test
    fun visibilityFollowsStartAndStopAndBackPressesAreTakenWhileSubscribed() {
        // Only created, so the holder subscribes before the activity is started.
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        val holder = ActivityHolder.Impl(controller.get())
        // The first Invisible comes from the state at subscription time, before start().
        val states = holder.visibilityState.test()
        val visibility = holder.visibility.test()

        controller.start().resume()
        controller.pause().stop()
        states.assertValues(
            ActivityHolder.VisibilityState.Invisible,
            ActivityHolder.VisibilityState.Visible,
            ActivityHolder.VisibilityState.Invisible
        )
        visibility.assertValues(false, true, false)

        val backPresses = holder.systemBackPressed.test()
        controller.get().onBackPressed()
        assertEquals(1, backPresses.valueCount())
        assertFalse(controller.get().isFinishing)

        // without a subscriber the default back handling finishes the activity
        backPresses.dispose()
        controller.get().onBackPressed()
        assertTrue(controller.get().isFinishing)
    }
}

/*
 * Checks the parent and child disposable helpers of BaseViewModel. A swap disposable disposes its
 * old child before it builds the next one. Clearing a child disposes only that child's items and
 * keeps the child usable. Disposing the parent ends everything in the order it was added, and
 * later additions are disposed at once.
 */
package co.cytero.extenstions.rx2

import co.cytero.core.ui.viewmodels.BaseViewModel
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DisposablesTest {

    private class ViewModel : BaseViewModel()

    /**
     * Logs its name when disposed, so the test can read the disposal order.
     */
    private fun recorder(log: MutableList<String>, name: String): Disposable =
        Disposables.fromAction { log += name }

    @Test
    fun swapDisposesThePreviousChildAndEndsWithItsParent() {
        val parent = ViewModel()
        val swap = parent.newChildSwapDisposable()
        val first = Disposables.empty()
        // set takes a factory rather than a Disposable, so the old child can be disposed before
        // the new one is created.
        swap.set { first }
        assertFalse(first.isDisposed)

        val second = Disposables.empty()
        swap.set {
            // the previous child is gone before the next one is built
            assertTrue(first.isDisposed)
            second
        }
        assertFalse(second.isDisposed)

        parent.dispose()
        assertTrue(second.isDisposed)
    }

    @Test
    fun childClearEndsOnlyItsOwnItemsAndParentDisposesInAddOrder() {
        val log = mutableListOf<String>()
        val parent = ViewModel()
        parent += recorder(log, "first")
        val child = parent.newChildDisposable()
        val grandChild = newChildDisposable(child)
        grandChild += recorder(log, "grandChild")
        parent += recorder(log, "last")

        // Clearing disposes the grandchild nested under this child but nothing that belongs
        // directly to the parent.
        child.clear()
        assertEquals(listOf("grandChild"), log)
        assertFalse(parent.isDisposed)

        // a cleared child is still in use and still ends with its parent
        child += recorder(log, "child")
        parent.dispose()
        // The child was added second, so its items are disposed between first and last.
        assertEquals(listOf("grandChild", "first", "child", "last"), log)

        // anything added after dispose is disposed at once
        val late = Disposables.empty()
        parent += late
        assertTrue(late.isDisposed)
    }
}

/*
 * Turns a fragment's start and stop into a Boolean stream. The value read at subscription comes
 * first, then lifecycle events follow. Repeats, including the catch-up ON_START an added observer
 * receives, are dropped by distinctUntilChanged.
 */
package co.cytero.core.util

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.reactivex.Observable

/** A fragment and whether it is visible (started), as a stream. */
interface FragmentHolder {
    val fragment: Fragment

    /** The current visibility on subscription, then every change. */
    val visibility: Observable<Boolean>

    class Impl(override val fragment: Fragment) : FragmentHolder {
        override val visibility: Observable<Boolean> = Observable.create<Boolean> { emitter ->
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> emitter.onNext(true)
                    Lifecycle.Event.ON_STOP -> emitter.onNext(false)
                    else -> Unit
                }
            }
            fragment.lifecycle.addObserver(observer)
            // Each subscriber registers its own observer, which is removed when that subscriber
            // disposes.
            emitter.setCancellable { fragment.lifecycle.removeObserver(observer) }
        }.startWith(Observable.fromCallable { fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) })
            .distinctUntilChanged()
    }
}

/*
 * Exposes one FragmentActivity's lifecycle, configuration and back presses as cold Observables,
 * alongside direct window and orientation calls. Each Observable registers its listener on
 * subscribe and removes it on dispose, so two subscribers mean two registrations. Visibility
 * starts with the state read at subscription time, and repeated values are collapsed.
 * Configuration starts with the current resources configuration, then follows changes.
 */
package co.cytero.core.util

import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import io.reactivex.Observable

/** The current activity, its lifecycle and configuration as streams, and the window actions on it. */
interface ActivityHolder {
    val activity: Activity

    /** The current state on subscription, then every change. */
    val visibilityState: Observable<VisibilityState>
    val visibility: Observable<Boolean>

    /** The current configuration on subscription, then every change the activity handles itself. */
    val onConfigurationChange: Observable<ScreenConfiguration>

    /** Each system back press while subscribed; it replaces the default back handling. */
    val systemBackPressed: Observable<Unit>

    fun finish()
    fun hideSystemUI()
    fun showSystemUI()
    fun requestOrientationPortrait()
    fun requestOrientationLandscape()
    fun requestOrientationReversePortrait()
    fun requestOrientationReverseLandscape()

    /** Visible between the activity's start and stop. */
    enum class VisibilityState { Visible, Invisible }

    class Impl(override val activity: FragmentActivity) : ActivityHolder {

        override val visibilityState: Observable<VisibilityState> = Observable.create<VisibilityState> { emitter ->
            // Added observers are brought up to the current state first, so the current state arrives.
            val observer = LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> emitter.onNext(VisibilityState.Visible)
                    Lifecycle.Event.ON_STOP -> emitter.onNext(VisibilityState.Invisible)
                    else -> Unit
                }
            }
            activity.lifecycle.addObserver(observer)
            emitter.setCancellable { activity.lifecycle.removeObserver(observer) }
        }.startWith(Observable.fromCallable {
            // The startWith value is emitted before the create block subscribes, and the
            // observer's catch-up events then repeat it. distinctUntilChanged removes that
            // duplicate, so a started activity yields Visible once.
            if (activity.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) VisibilityState.Visible
            else VisibilityState.Invisible
        }).distinctUntilChanged()

        /**
         * The same stream as a flag that is true while the activity is started.
         */
        override val visibility: Observable<Boolean> = visibilityState.map { it == VisibilityState.Visible }

        override val onConfigurationChange: Observable<ScreenConfiguration> = Observable.create<Configuration> { emitter ->
            val listener = ConfigurationListenerFragment()
            listener.onChange = emitter::onNext
            // A view-less fragment is added to receive onConfigurationChanged.
            // commitAllowingStateLoss lets the subscription succeed even after the activity's
            // state has been saved.
            activity.supportFragmentManager.beginTransaction().add(listener, null).commitAllowingStateLoss()
            emitter.setCancellable {
                // Clearing the callback first stops events at once, before the asynchronous
                // removal commit runs.
                listener.onChange = null
                // A destroyed fragment manager can't run transactions, so removal is skipped in
                // that case.
                if (!activity.supportFragmentManager.isDestroyed) {
                    activity.supportFragmentManager.beginTransaction().remove(listener).commitAllowingStateLoss()
                }
            }
        }.startWith(Observable.fromCallable { activity.resources.configuration })
            .map(ScreenConfiguration::from)

        override val systemBackPressed: Observable<Unit> = Observable.create { emitter ->
            val callback = object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() = emitter.onNext(Unit)
            }
            activity.onBackPressedDispatcher.addCallback(callback)
            // Removing the callback on dispose restores default back handling, unless another
            // subscriber's callback is still registered.
            emitter.setCancellable { callback.remove() }
        }

        override fun finish() = activity.finish()

        @Suppress("DEPRECATION")
        override fun hideSystemUI() {
            // Sticky immersive mode with the layout flags: the bars hide, content is laid out
            // under them, and the layout stays stable when a swipe briefly shows them again.
            activity.window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_FULLSCREEN)
        }

        @Suppress("DEPRECATION")
        override fun showSystemUI() {
            // Clears every flag, including the layout ones, so content is laid out within the bars
            // again.
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
        }

        override fun requestOrientationPortrait() = request(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

        override fun requestOrientationLandscape() = request(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

        override fun requestOrientationReversePortrait() = request(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)

        override fun requestOrientationReverseLandscape() = request(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)

        private fun request(orientation: Int) {
            // Setting a requested orientation can recreate the activity unless the activity
            // handles that configuration change itself.
            activity.requestedOrientation = orientation
        }
    }
}

/** A view-less fragment that passes on the configuration changes its activity receives. */
class ConfigurationListenerFragment : Fragment() {
    /**
     * Set by the subscriber and cleared to null on dispose, so callbacks that arrive later go
     * nowhere.
     */
    internal var onChange: ((Configuration) -> Unit)? = null

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        onChange?.invoke(newConfig)
    }
}

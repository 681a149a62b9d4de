/*
 * Extension helpers for Android code. They provide typed system-service lookups, launching
 * activities by reified class with an optional Intent setup block, and computing the window size
 * without system bars. They also run work on the main thread and turn dialog dismissal into an
 * Observable. The one main-looper Handler at file level is used only by runOnMainThread.
 */
package co.cytero.extenstions

import android.app.Activity
import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.graphics.Point
import android.net.ConnectivityManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.WindowInsets
import android.view.WindowManager
import android.view.accessibility.CaptioningManager
import androidx.fragment.app.Fragment
import io.reactivex.Observable

/**
 * Created once when the file loads and bound to the main looper, so anything posted to it runs on
 * the UI thread.
 */
private val handler = Handler(Looper.getMainLooper())

/**
 * The safe cast gives null instead of throwing when the service is missing, unlike the hard casts
 * in the getters below.
 */
val Context.captioningManager: CaptioningManager?
    get() = getSystemService(Context.CAPTIONING_SERVICE) as? CaptioningManager

inline val Context.connectionManager: ConnectivityManager
    get() = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

inline val Context.windowManager: WindowManager
    get() = getSystemService(Context.WINDOW_SERVICE) as WindowManager

inline val Context.uiModeManager: UiModeManager
    get() = getSystemService(Context.UI_MODE_SERVICE) as UiModeManager

/**
 * The block runs with the new Intent as its receiver, so callers can add extras before launch;
 * with null, the bare Intent is started.
 */
inline fun <reified T : Activity> Context.start(noinline configure: (Intent.() -> Unit)? = null) = startActivity(Intent(this, T::class.java).apply {
    configure?.let { it() }
})

inline fun <reified T : Activity> Activity.startForResult(requestCode: Int, noinline configure: (Intent.() -> Unit)? = null) = startActivityForResult(Intent(this, T::class.java).apply {
    configure?.let { it() }
}, requestCode, null)

/**
 * Builds the Intent from the fragment's context, so the result comes back to this fragment rather
 * than its activity.
 */
inline fun <reified T : Activity> Fragment.startForResult(requestCode: Int, noinline configure: (Intent.() -> Unit)? = null) = startActivityForResult(Intent(context, T::class.java).apply {
    configure?.let { it() }
}, requestCode, null)

val Context.screenSize: Size
    get() = windowManager.let {
        // On API 30 and later, navigation bar and cutout insets are removed from the window
        // bounds; for example, 1920x1080 bounds with a 48-pixel bottom inset give 1920x1032.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            it.currentWindowMetrics.windowInsets.getInsets(
                WindowInsets.Type.navigationBars()
                        or WindowInsets.Type.displayCutout()
            ).let { insets ->
                val horizontalInsets = insets.left + insets.right
                val verticalInsets = insets.top + insets.bottom
                it.currentWindowMetrics.bounds.let { bounds ->
                    Size(bounds.width() - horizontalInsets, bounds.height() - verticalInsets)
                }
            }
        } else {
            // On older releases the display fills the Point; if there is no default display, the
            // Point stays 0,0 and the result is 0x0.
            Point().let { size ->
                it.defaultDisplay?.getSize(size)
                Size(size.x, size.y)
            }
        }
    }

fun runOnMainThread(lambda: () -> Unit) {
    // When the caller is already on the main thread, the lambda runs at once instead of waiting
    // for a later pass of the loop.
    if (Thread.currentThread() == Looper.getMainLooper().thread) {
        lambda()
    } else {
        handler.post { lambda() }
    }
}

/**
 * Emits Unit on each dismissal and never completes. A Dialog holds one dismiss listener, so
 * subscribing replaces any earlier listener, and disposing clears it.
 */
fun Dialog.dismissed() = Observable.create<Unit> { emitter ->
    setOnDismissListener { emitter.onNext(Unit) }
    emitter.setCancellable { setOnDismissListener(null) }
}

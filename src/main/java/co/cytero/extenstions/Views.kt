package co.cytero.extenstions

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.IdRes
import androidx.annotation.LayoutRes
import kotlin.math.roundToInt

private const val FADE_DURATION_MS = 200L

/** Written for a statement that must do nothing, e.g. a `when` branch. */
val DO_NOTHING: Unit = Unit

fun <T : View> View.find(@IdRes id: Int): T = findViewById<T>(id)!!

fun <T : View> Dialog.find(@IdRes id: Int): T = findViewById<T>(id)!!

/** Inflates [layoutRes] with this group's layout params, not attached to it. */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View =
    LayoutInflater.from(context).inflate(layoutRes, this, false)

fun inflate(parent: ViewGroup, @LayoutRes layoutRes: Int, attachToRoot: Boolean): View =
    LayoutInflater.from(parent.context).inflate(layoutRes, parent, attachToRoot)

/** Fades in to VISIBLE, or fades out and then becomes GONE. */
fun View.setVisibilityWithFade(visible: Boolean) {
    animate().cancel()
    if (visible) {
        visibility = View.VISIBLE
        animate().alpha(1f).setDuration(FADE_DURATION_MS).start()
    } else {
        animate().alpha(0f).setDuration(FADE_DURATION_MS).withEndAction { visibility = View.GONE }.start()
    }
}

/** VISIBLE when [visible], else GONE. */
fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.show() {
    visibility = View.VISIBLE
}

fun View.setInvisible() {
    visibility = View.INVISIBLE
}

fun Int.dpToPx(context: Context): Int = (this * context.resources.displayMetrics.density).roundToInt()

fun Activity.getScreenSize(): Size = screenSize

/** Changes the layout params in [block] and sets them again so the view lays out anew. */
inline fun View.layoutParams(block: ViewGroup.LayoutParams.() -> Unit) {
    layoutParams = layoutParams.apply(block)
}

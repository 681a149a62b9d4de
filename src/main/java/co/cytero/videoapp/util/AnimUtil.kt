package co.cytero.videoapp.util

import android.view.View

/** Fades views in and out; a view faded out ends GONE. */
object AnimUtil {
    private const val DURATION_MS = 200L

    /** Cancels a fade-out still under way, so its end action cannot hide the view again. */
    fun showWithFade(view: View) {
        view.animate().cancel()
        if (view.visibility != View.VISIBLE) {
            view.alpha = 0f
            view.visibility = View.VISIBLE
        }
        view.animate().alpha(1f).setDuration(DURATION_MS)
    }

    fun hideWithFade(view: View) {
        if (view.visibility != View.VISIBLE) return
        view.animate().alpha(0f).setDuration(DURATION_MS).withEndAction { view.visibility = View.GONE }
    }
}

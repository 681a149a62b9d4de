package co.cytero.videoapp.util

import android.view.View

/** Fades views in and out; a view faded out ends GONE. */
object AnimUtil {
    private const val DURATION_MS = 200L

    fun showWithFade(view: View) {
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

package co.cytero.start

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import co.cytero.stubserver.StubApiServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start (README): does the host's part. It starts the stub API server, points the app at it, launches
 * each launcher activity under Robolectric and prints the texts of the visible views of its first screen.
 * Run only on request (`-Dtest=StartExample`); the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        val server = StubApiServer.start(0)
        System.setProperty("cytero.api.url", server.baseUrl())
        try {
            show("Phone", co.cytero.videoapp.MainActivity::class.java)
            show("TV", co.cytero.tvapp.ui.MainActivity::class.java)
        } finally {
            server.stop()
        }
    }

    private fun show(name: String, activityClass: Class<out Activity>) {
        val activity = Robolectric.buildActivity(activityClass).setup().get()
        var texts = emptyList<String>()
        // Start-up loads from the server on background threads: let the main looper run until the screen settles.
        val end = System.currentTimeMillis() + 10_000
        var stable = 0
        while (System.currentTimeMillis() < end && stable < 10) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
            val now = visibleTexts(activity.window.decorView)
            stable = if (now == texts && now.isNotEmpty()) stable + 1 else 0
            texts = now
        }
        println("== $name: ${activityClass.name} ==")
        texts.forEach { println("  $it") }
    }

    private fun visibleTexts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}

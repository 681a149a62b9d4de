/*
 * Starts the phone app's MainActivity on a fresh stub server and helps tests wait on the main
 * looper and find list rows by text. Properties initialise in order, so the router reset and the
 * API URL property come before the activity is built. close tears the activity down before it
 * stops the server.
 */
package co.cytero.videoapp

import android.os.Looper
import android.widget.TextView
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.core.data.playback.PlaybackTesting.resetMediaRouter
import co.cytero.stubserver.StubApiServer
import com.google.gson.Gson
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.Closeable

/** The phone's main screen on the stub server, as the launcher starts it. */
class PhoneScreen : Closeable {
    init {
        resetMediaRouter()
    }
    val server: StubApiServer = StubApiServer.start(0).also { System.setProperty("cytero.api.url", it.baseUrl()) }
    val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    val activity: MainActivity get() = controller.get()
    val component get() = CyteroApplication.getInstance().appComponent

    /**
     * Polls up to 1000 times, idling the looper and sleeping 10 ms between checks, so it fails
     * after about ten seconds plus looper time.
     */
    fun await(done: () -> Boolean) {
        repeat(1000) {
            idle()
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out")
    }

    fun rows(): List<TextView> {
        // An empty list while the fragment has no view lets await keep polling instead of
        // throwing.
        val view = activity.supportFragmentManager.findFragmentById(R.id.fragment)?.view ?: return emptyList()
        // The view is either the list itself or holds it under channel_videos; each child must be
        // a TextView, or the cast throws.
        val list = view as? RecyclerView ?: view.findViewById(R.id.channel_videos)
        return list.kids().map { it as TextView }
    }

    fun row(text: String): TextView {
        await { rows().any { it.text == text } }
        return rows().first { it.text == text }
    }

    override fun close() {
        controller.pause().stop().destroy()
        server.stop()
    }
}

fun video(json: String): VideoItem = Gson().fromJson(json, VideoItem::class.java)

val news = Channel("news", "News", "any")

/**
 * Children in index order.
 */
fun ViewGroup.kids(): List<android.view.View> = List(childCount, ::getChildAt)

fun idle() = shadowOf(Looper.getMainLooper()).idle()

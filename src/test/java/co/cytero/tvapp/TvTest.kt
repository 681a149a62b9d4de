package co.cytero.tvapp

import android.os.Looper
import androidx.fragment.app.Fragment
import androidx.leanback.widget.ArrayObjectAdapter
import androidx.leanback.widget.ObjectAdapter
import co.cytero.stubserver.StubApiServer
import co.cytero.tvapp.ui.MainActivity
import co.cytero.tvapp.ui.MainFragment
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.R
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The stub API server for each test and the TV launcher screen. */
abstract class TvTest {
    lateinit var server: StubApiServer
    val component get() = CyteroApplication.getInstance().appComponent

    @Before
    fun startServer() {
        server = StubApiServer.start(0)
        System.setProperty("cytero.api.url", server.baseUrl())
    }

    @After
    fun stopServer() {
        runCatching { server.stop() }
    }

    private fun tick() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }

    /** Runs the main looper (and its clock) until [condition] holds; other threads work meanwhile. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) check(System.currentTimeMillis() < end) { "timed out" }.also { tick() }
    }

    fun settle() = repeat(20) { tick() }

    fun launchTv(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    val MainActivity.main get() = supportFragmentManager.findFragmentById(R.id.frame_container) as MainFragment

    /** The page of the header at [position], selected. */
    inline fun <reified T : Fragment> MainFragment.page(position: Int): T {
        waitUntil { (adapter?.size() ?: 0) > position }
        setSelectedPosition(position)
        waitUntil { mainFragment is T && mainFragment!!.view != null }
        return mainFragment as T
    }
}

/** The items without binding them (a bound tail item asks for the next page). */
fun ObjectAdapter.items(): List<Any> = (this as ArrayObjectAdapter).unmodifiableList()

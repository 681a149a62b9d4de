package co.cytero.videoapp.services.purchase

import android.os.Looper
import co.cytero.stubserver.StubApiServer
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A stub API server the app is pointed at, for one test. */
fun startStubServer(): StubApiServer =
    StubApiServer.start(0).also { System.setProperty("cytero.api.url", it.baseUrl()) }

/** Runs the main looper (and its clock) until [condition] holds; the io threads answer meanwhile. */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(10)
    }
}

/*
 * Robolectric tests of application start-up. Each test runs an initializer against the stub
 * server, waits on its state stream for the end state, and then checks what reached the data
 * repository, the cache repository and the session. Failures are produced by a sign-in that cannot
 * succeed, a data repository whose client-info call errors, a stopped server and a server that
 * answers 500.
 */
package co.cytero.core.data

import android.widget.TextView
import co.cytero.common.data.DataRepository
import co.cytero.common.data.IDataRepository
import co.cytero.core.api.model.ClientInfo
import co.cytero.core.data.auth.AuthService
import co.cytero.stubserver.StubApiServer
import co.cytero.videoapp.AppComponent
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.MainActivity
import co.cytero.videoapp.R
import co.cytero.videoapp.api.CyteroApi
import co.cytero.videoapp.idle
import com.sun.net.httpserver.HttpServer
import co.cytero.videoapp.data.Session
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ApplicationInitializerTest {

    private lateinit var server: StubApiServer
    private lateinit var app: AppComponent

    @Before
    fun setUp() {
        server = StubApiServer.start(0)
        System.setProperty("cytero.api.url", server.baseUrl())
        app = CyteroApplication.getInstance().appComponent
        // The session outlives each test, so clientInfo is cleared here; the client-info test's !!
        // therefore shows that start-up set it again.
        Session.getInstance().clientInfo = null
    }

    @After
    fun tearDown() {
        server.stop()
    }

    /**
     * Skips InProgress and blocks for the first state after it; if start-up never ends, the
     * timeout throws after 20 s.
     */
    private fun ApplicationInitializer.awaitEnd() = state
        .filter { it != ApplicationInitializer.State.InProgress }
        .timeout(20, TimeUnit.SECONDS)
        .blockingFirst()

    /**
     * Builds a separate initializer from the app's own parts, so a test can swap only the auth
     * service and the data repository.
     */
    private fun initializer(auth: AuthService, data: IDataRepository = app.dataRepository) =
        ApplicationInitializer.Impl(app.remoteConfig, auth, data, app.consumerProvider, app.subscriptionRepository)

    @Test
    fun startUpFetchesEverythingFromTheStubServer() {
        assertEquals(ApplicationInitializer.State.Success, app.applicationInitializer.awaitEnd())

        assertEquals(listOf("discover", "premium"), app.dataRepository.categories.map { it.categoryId })
        assertEquals(5, app.dataRepository.channels.size)
        assertEquals("127.0.0.1", Session.getInstance().clientInfo?.ip)
        assertEquals(3, app.cacheRepository.bundles?.size)
    }

    @Test
    fun authErrorGivesGenericWithoutFetchingAndReloadRunsAgain() {
        // Signing in with an impossible address makes start-up end in Generic before any fetch, so
        // categories stay empty and bundles stay null.
        val auth = AuthService.Impl().apply { signIn("not an address") }
        val initializer = initializer(auth)

        assertEquals(ApplicationInitializer.State.Error.Generic, initializer.awaitEnd())
        assertTrue(app.dataRepository.categories.isEmpty())
        assertNull(app.cacheRepository.bundles)

        // reload restores the kept (anonymous) sign-in, so this run fetches and succeeds
        initializer.reload()
        assertEquals(ApplicationInitializer.State.Success,
            initializer.state.filter { it == ApplicationInitializer.State.Success }
                .timeout(20, TimeUnit.SECONDS).blockingFirst())
        assertEquals(2, app.dataRepository.categories.size)
    }

    @Test
    fun failedClientInfoStillSucceedsWithDefaultClientInfo() {
        // Delegates all of IDataRepository to the app's repository except getClientInfo, which
        // fails as if offline; start-up still succeeds, with a client info whose ip is null.
        val data = object : IDataRepository by app.dataRepository {
            override fun getClientInfo(): Single<ClientInfo> = Single.error(IOException("offline"))
        }

        assertEquals(ApplicationInitializer.State.Success, initializer(AuthService.Impl(), data).awaitEnd())
        assertNull(Session.getInstance().clientInfo!!.ip)
    }

    @Test
    fun anUnreachableServerIsANetworkErrorUntilATapOnceItIsBackAndAnHttpErrorIsAServerError() {
        // With the server stopped before the activity starts, start-up ends in Network, and the
        // status text shows the network message with a retry line under it.
        server.stop()
        val phone = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(ApplicationInitializer.State.Error.Network, app.applicationInitializer.awaitEnd())
        idle()
        val status = phone.findViewById<TextView>(R.id.main_status)
        assertEquals(phone.getString(R.string.error_network_unavailable) + "\n" + phone.getString(R.string.phone_retry), status.text.toString())

        // Restarts the stub server on its old port so the stored base url reaches it again; the
        // tap on the status then retries start-up.
        server = StubApiServer.start(URI(server.baseUrl()).port)
        status.performClick()
        // Filters for Success itself; if the state stream replays its last value, waiting for any
        // end state could return the earlier Network error.
        app.applicationInitializer.state.filter { it == ApplicationInitializer.State.Success }.timeout(20, TimeUnit.SECONDS).blockingFirst()
        idle()
        assertTrue(phone.supportFragmentManager.findFragmentById(R.id.fragment) != null)

        // This server answers every path with 500 and no body (length -1). The DataRepository over
        // CyteroApi.create() is built after the property names this server.
        val failing = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            .apply { createContext("/") { it.sendResponseHeaders(500, -1); it.close() }; start() }
        System.setProperty("cytero.api.url", "http://127.0.0.1:${failing.address.port}/")
        assertEquals(ApplicationInitializer.State.Error.ServerError,
            initializer(AuthService.Impl(), DataRepository(CyteroApi.create(), app.watchLaterSource)).awaitEnd())
        failing.stop(0)
    }
}

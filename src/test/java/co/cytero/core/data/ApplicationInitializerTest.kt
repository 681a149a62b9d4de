package co.cytero.core.data

import co.cytero.common.data.IDataRepository
import co.cytero.core.api.model.ClientInfo
import co.cytero.core.data.auth.AuthService
import co.cytero.stubserver.StubApiServer
import co.cytero.videoapp.AppComponent
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.data.Session
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.IOException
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
        Session.getInstance().clientInfo = null
    }

    @After
    fun tearDown() {
        server.stop()
    }

    private fun ApplicationInitializer.awaitEnd() = state
        .filter { it != ApplicationInitializer.State.InProgress }
        .timeout(20, TimeUnit.SECONDS)
        .blockingFirst()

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
        val data = object : IDataRepository by app.dataRepository {
            override fun getClientInfo(): Single<ClientInfo> = Single.error(IOException("offline"))
        }

        assertEquals(ApplicationInitializer.State.Success, initializer(AuthService.Impl(), data).awaitEnd())
        assertNull(Session.getInstance().clientInfo!!.ip)
    }
}

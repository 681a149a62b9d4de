/*
 * Exercises the app's purchase service, subscription repository and pay wall under Robolectric
 * against a stub API server, which is started before and stopped after each test. Most purchase
 * tests first call BillingClient.approveNextPurchase to decide whether the next billing flow is
 * paid, then run the flow through buy. buy records the service's status stream and waits for two
 * emissions: Initiated and then an outcome. The later assertions read the app component's shared
 * state, namely owned bundles, billing purchases, consumable storage and play URLs. One test
 * instead builds PurchaseServiceImpl over a hand-driven Billing fake, to check how raw billing
 * statuses map to service statuses.
 */
package co.cytero.videoapp.services.purchase

import androidx.fragment.app.FragmentActivity
import co.cytero.core.billing.*
import co.cytero.core.data.entity.VideoId
import co.cytero.core.util.ActivityHolder
import co.cytero.stubserver.StubApiServer
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.paywall.domain.entities.*
import co.cytero.videoapp.paywall.expose.dependencies.services.ExternalFunnelProvider
import co.cytero.videoapp.services.purchase.PurchaseService.PurchaseRequest.*
import co.cytero.videoapp.services.purchase.PurchaseService.PurchaseStatus
import com.android.billingclient.api.BillingClient
import io.reactivex.*
import io.reactivex.subjects.PublishSubject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PurchaseServiceTest {

    private lateinit var server: StubApiServer
    /**
     * A getter, so every access reads the component from the application instance current at that
     * moment.
     */
    private val app get() = CyteroApplication.getInstance().appComponent
    /**
     * Lazy: the FragmentActivity is built on first use and then shared by every purchase request
     * of one test. It is the host that the requests carry.
     */
    private val holder by lazy { ActivityHolder.Impl(Robolectric.buildActivity(FragmentActivity::class.java).setup().get()) }

    @Before
    fun setUp() {
        // startStubServer also sets the cytero.api.url system property, so the app's API calls go
        // to this server.
        server = startStubServer()
    }

    @After
    fun tearDown() = server.stop()

    private fun buy(request: PurchaseService.PurchaseRequest): List<PurchaseStatus> {
        // The subscription is made before purchaseItem is called, so statuses emitted during the
        // call are recorded too.
        val statuses = app.purchaseService.status.test()
        app.purchaseService.purchaseItem(request)
        // Two values are expected: Initiated followed by one outcome. waitUntil throws after ten
        // seconds if they never arrive.
        waitUntil { statuses.valueCount() == 2 }
        return statuses.values()
    }

    /**
     * Reads the purchased bundle ids once, blocking until the repository answers.
     */
    private fun owned() = app.subscriptionRepository.purchasedBundles.blockingGet().toList()

    @Test
    fun aPaidSubscriptionIsCompletedWithItsReceiptSubmittedAndAcknowledged() {
        // Arms the billing stub to pay for the next flow of this product. Without it, as in the
        // next test, the flow ends Cancelled and nothing is owned.
        BillingClient.approveNextPurchase("com.exampletv.premium.monthly", 4_990_000, "USD")

        val statuses = buy(NonConsumable(holder, "com.exampletv.premium.monthly", "b-premium", "monthly"))

        assertEquals(listOf(PurchaseStatus.Initiated, PurchaseStatus.Completed(true)), statuses)
        assertEquals(listOf("b-premium"), owned())
        // Completed(true) comes with an acknowledged purchase here. In the rejected-receipt test,
        // Completed(false) comes with an unacknowledged one.
        assertTrue(app.billing.getPurchases().blockingGet().single().isAcknowledged)
    }

    @Test
    fun anUnpaidFlowIsCancelledAndSubmitsNothing() {
        val statuses = buy(NonConsumable(holder, "com.exampletv.premium.monthly", "b-premium", "monthly"))

        assertEquals(listOf(PurchaseStatus.Initiated, PurchaseStatus.Cancelled), statuses)
        assertEquals(emptyList<String>(), owned())
    }

    @Test
    fun aProductIsConsumedAndItsVideoIdStoredAndSentWithTheReceipt() {
        // Precondition: p1 cannot be played before the purchase, so the success on the later call
        // is due to the purchase.
        assertFalse(app.api.getPlayUrl("p1").blockingGet().isSuccess)
        BillingClient.approveNextPurchase("com.exampletv.p1", 1_990_000, "USD")

        val statuses = buy(Consumable(holder, "com.exampletv.p1", "b-p1", "one_time", "p1"))

        assertEquals(PurchaseStatus.Completed(true), statuses.last())
        // A freshly built storage still returns the id, so the stored video id outlives the
        // service's own storage instance.
        assertEquals(listOf(VideoId("p1")), ConsumablePurchasesStorage.Impl().getVideoIdsByToken().values.toList())
        assertTrue(app.api.getPlayUrl("p1").blockingGet().isSuccess)
        // An empty purchase list shows that the consumable was consumed rather than kept.
        assertEquals(emptyList<PurchaseData>(), app.billing.getPurchases().blockingGet())
    }

    @Test
    fun aRejectedReceiptCompletesUnsynchronizedAndSynchronizePurchasesSubmitsItForItsBundle() {
        BillingClient.approveNextPurchase("com.exampletv.sports.annual", 29_990_000, "USD")

        // The receipt is filed under "b-unknown". The flow still completes, but with false, and
        // the purchase stays unacknowledged until synchronizePurchases resubmits it and it lands
        // under "b-sports".
        val statuses = buy(NonConsumable(holder, "com.exampletv.sports.annual", "b-unknown", "annual"))

        assertEquals(PurchaseStatus.Completed(false), statuses.last())
        assertFalse(app.billing.getPurchases().blockingGet().single().isAcknowledged)
        app.purchaseService.synchronizePurchases().blockingAwait()
        assertEquals(listOf("b-sports"), owned())
        assertTrue(app.billing.getPurchases().blockingGet().single().isAcknowledged)
    }

    @Test
    fun everyBillingFailureIsReportedAsFailed() {
        // A PublishSubject lets the test push billing statuses straight into the service, with no
        // billing flow behind them.
        val billingStatus = PublishSubject.create<BillingPurchasesStatus>()
        val billing = object : Billing {
            override val purchaseStatus = billingStatus
            override fun purchase(request: PurchaseService.PurchaseRequest) = Unit
            override fun getPurchases() = Single.just(emptyList<PurchaseData>())
            override fun acknowledgePurchase(token: String) = Unit
            override fun consumePurchase(token: String) = Unit
        }
        val service = PurchaseServiceImpl(app.subscriptionRepository, billing, ConsumablePurchasesStorage.Impl(),
            co.cytero.extenstions.rx2.GlobalDisposable, app.lockIconEnabledService, co.cytero.core.analytics.PurchaseAnalytics.Impl())
        val statuses = service.status.test()

        billingStatus.onNext(BillingPurchasesStatus.Failed.Generic)
        billingStatus.onNext(BillingPurchasesStatus.Consumed("token"))
        billingStatus.onNext(BillingPurchasesStatus.Failed.Disconnected)

        // Each of the two Failed kinds gives one Failed status, while the Consumed status in
        // between gives none.
        statuses.assertValues(PurchaseStatus.Failed, PurchaseStatus.Failed)
    }

    @Test
    fun bundlesAreCachedAndOnlyANonEmptyCouponReachesTheCouponEndpoint() {
        val repository = app.subscriptionRepository
        // The same instance comes back twice, so the second subscription is served from a cache.
        assertSame(repository.bundles.blockingGet(), repository.bundles.blockingGet())

        // An empty coupon returns all three bundles. "WELCOME" narrows the list to b-sports, and
        // an unknown coupon makes the Single fail.
        assertEquals(3, repository.getNonPurchasedSubscriptions("").blockingGet().size)
        assertEquals(listOf("b-sports"), repository.getNonPurchasedSubscriptions("WELCOME").blockingGet().map { it.id })
        repository.getNonPurchasedSubscriptions("NO-SUCH-COUPON").test().await().assertError(Exception::class.java)
    }

    @Test
    fun theComponentsPayWallSellsTheFunnelsSubscriptionWithItsPerksOnlyOnceApproved() {
        // The funnel provider fixes the bundle id that the pay wall sells.
        val payWall = app.payWallInteractor(object : ExternalFunnelProvider {
            override fun getBundleId() = "b-premium"
        })
        assertEquals(
            PayWallSubscriptionInfo(PayWallSubscription("b-premium", "com.exampletv.premium.monthly", "monthly"),
                listOf("Premium", "All premium videos.")),
            payWall.getSubscription().blockingGet()
        )
        val statuses = payWall.purchaseStatus.test()

        // The first purchase is not approved, so it ends Cancelled. Only the second, approved one
        // completes and makes b-premium owned.
        payWall.purchase(holder).blockingAwait()
        waitUntil { statuses.valueCount() == 2 }
        BillingClient.approveNextPurchase("com.exampletv.premium.monthly", 4_990_000, "USD")
        payWall.purchase(holder).blockingAwait()
        waitUntil { statuses.valueCount() == 4 }

        assertEquals(listOf(PurchaseStatus.Initiated, PurchaseStatus.Cancelled, PurchaseStatus.Initiated, PurchaseStatus.Completed(true)),
            statuses.values())
        assertEquals(listOf("b-premium"), owned())
    }
}

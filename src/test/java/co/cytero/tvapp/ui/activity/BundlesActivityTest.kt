/*
 * Tests the bundles purchase screen with the stub server and the billing client's test hooks.
 * setUp opens BundlesActivity from a fragment hosted in a plain activity, with bundle args naming
 * b-premium and b-p1 for video p1. choose waits for both offers, clicks the one whose label starts
 * with a title, and expects a progress dialog. An approved purchase finishes with RESULT_OK, a
 * toast and a playable p1; a cancelled one closes the dialog and keeps the list.
 */
package co.cytero.tvapp.ui.activity

import android.app.Activity
import android.view.*
import android.widget.*
import androidx.fragment.app.*
import co.cytero.core.data.entity.*
import co.cytero.core.ui.viewmodel.bundles.BundleArgs
import co.cytero.stubserver.StubApiServer
import co.cytero.videoapp.*
import co.cytero.videoapp.services.purchase.*
import com.android.billingclient.api.BillingClient
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class BundlesActivityTest {

    private lateinit var server: StubApiServer
    private lateinit var activity: BundlesActivity

    @Before
    fun setUp() {
        server = startStubServer()
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val from = Fragment()
        host.supportFragmentManager.beginTransaction().add(from, null).commitNow()
        // show needs a fragment as its origin, so an empty one is committed first; commitNow
        // attaches it before show runs.
        BundlesActivity.show(from = from, bundleArgs = BundleArgs(
            listOf(BundleId("b-premium")), null, listOf(BundleId("b-p1")), VideoId("p1"), null))
        activity = Robolectric.buildActivity(BundlesActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    @After
    fun tearDown() = server.stop()

    private fun choose(title: String) {
        // The list is found by position under the content view. Its child 0 is not an offer, so
        // the offers are children 1 and 2.
        val list = (activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewGroup
        waitUntil { list.childCount == 3 }
        assertEquals(listOf("Premium: $4.99", "Premium concert: $1.99"), (1..2).map { (list.getChildAt(it) as Button).text })
        (1..2).map { list.getChildAt(it) }.first { (it as Button).text.startsWith(title) }.performClick()
        // A progress dialog is expected from the click itself, before billing answers.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun buyingAProductForItsContentShowsProgressToastsAndReturnsOk() {
        // Approves the next purchase of that product with its price in micros (1990000 for $1.99)
        // and currency.
        BillingClient.approveNextPurchase("com.exampletv.p1", 1_990_000, "USD")

        choose("Premium concert")

        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(activity.getString(R.string.purchase_completed), ShadowToast.getTextOfLatestToast())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Once bought, the stub answers the play URL request for p1 with success.
        assertTrue(CyteroApplication.getInstance().appComponent.api.getPlayUrl("p1").blockingGet().isSuccess)
    }

    @Test
    fun aCancelledPurchaseClosesTheProgressAndKeepsTheList() {
        // Both labels start with "Premium", so first picks the $4.99 offer, and no purchase was
        // approved for it.
        choose("Premium")

        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertFalse(activity.isFinishing)
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}

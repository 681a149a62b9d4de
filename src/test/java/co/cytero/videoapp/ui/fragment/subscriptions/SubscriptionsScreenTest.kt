/*
 * Drives SubscriptionsActivity end to end against the stub server: listing bundles, coupons,
 * sign-in, confirming a purchase, and the parental gate in front of the privacy link. open sets
 * the session user, launches the screen from a throwaway host activity and keeps the
 * ActivityController in screen. rows, clickRow and confirm each wait on real views before acting,
 * because list loading and confirmation run asynchronously. The billing stub is armed just before
 * a confirm click that should succeed, while a click without arming ends in a cancelled flow.
 */
package co.cytero.videoapp.ui.fragment.subscriptions

import android.app.Activity
import android.content.*
import android.text.*
import android.text.style.ClickableSpan
import android.view.*
import android.widget.*
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import co.cytero.core.data.entity.*
import co.cytero.core.ui.viewmodel.bundles.*
import co.cytero.stubserver.StubApiServer
import co.cytero.videoapp.*
import co.cytero.videoapp.data.Session
import co.cytero.videoapp.services.purchase.*
import com.android.billingclient.api.BillingClient
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class SubscriptionsScreenTest {

    // Reassigned by each open call, including twice within one test.
    private lateinit var server: StubApiServer
    private lateinit var screen: ActivityController<SubscriptionsActivity>
    private val activity get() = screen.get()
    // Two requested bundles, b-p1 in the third list, playable video p1 and its title. The list is
    // expected to show b-premium, b-sports and b-p1.
    private val all = BundleArgs(listOf(BundleId("b-premium"), BundleId("b-sports")), null,
        listOf(BundleId("b-p1")), VideoId("p1"), ContentMetadata("Premium concert"))

    @Before
    fun setUp() {
        server = startStubServer()
    }

    @After
    fun tearDown() = server.stop()

    private fun open(args: BundleArgs, user: String? = null) {
        // A null user means an anonymous session, which makes a row click ask for sign-in first.
        Session.getInstance().userEmail = user
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        SubscriptionsActivity.show(host, args, "from_test", 7)
        // The activity is built from the intent that show actually started, so it receives the
        // same extras a real launch would.
        screen = Robolectric.buildActivity(SubscriptionsActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /** The rows once loaded: bundle id and purchased flag. */
    private fun rows(): List<Pair<String, Boolean>> {
        // Waits until the loading view is gone before reading the adapter, otherwise the list may
        // still be empty.
        waitUntil { view<View>(R.id.loadingView).visibility == View.GONE }
        return (view<RecyclerView>(R.id.subscriptionsRecyclerView).adapter as SubscriptionsAdapter)
            .subscriptions.map { it.subscription.id to it.isPurchased }
    }

    // Calling rows() first waits for loading to finish. The row is scrolled to, and the click
    // waits for its view holder, since RecyclerView binds holders only for positions on screen.
    private fun clickRow(id: String) {
        rows()
        val list = view<RecyclerView>(R.id.subscriptionsRecyclerView)
        val position = (list.adapter as SubscriptionsAdapter).subscriptions.indexOfFirst { it.subscription.id == id }
        list.scrollToPosition(position)
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
    }

    private fun confirm(): ConfirmSubscriptionFragment? {
        // findViewById may return null until the confirm fragment is attached, hence the safe
        // call.
        waitUntil { activity.findViewById<View>(R.id.confirmTitle)?.visibility == View.VISIBLE }
        return activity.supportFragmentManager.fragments.filterIsInstance<ConfirmSubscriptionFragment>().firstOrNull()
    }

    @Test
    fun showsTheBundlesOfItsArgsWithPurchasedFlagsAndReturnsCancelledWithItsOrigin() {
        open(all, user = "vip@example.com")

        // For this user b-premium is already purchased, while the other two are not.
        assertEquals(listOf("b-premium" to true, "b-sports" to false, "b-p1" to false), rows())
        // Backing out must give RESULT_CANCELED and echo the "from_test" origin passed to show.
        activity.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
        assertEquals("from_test", shadowOf(activity).resultIntent.getStringExtra("extra_from"))
    }

    @Test
    fun filtersByTheGivenIdsAndShowsTheEmptyViewWhenNoneIsLeft() {
        open(BundleArgs(listOf(BundleId("b-sports")), null, emptyList(), null, null))
        assertEquals(listOf("b-sports" to false), rows())
        // The empty view is hidden (INVISIBLE) while rows exist and VISIBLE when the filter leaves
        // none.
        assertEquals(View.INVISIBLE, view<View>(R.id.emptyBundlesView).visibility)

        open(BundleArgs(emptyList(), null, listOf(BundleId("b-none")), null, null))
        assertEquals(emptyList<Pair<String, Boolean>>(), rows())
        assertEquals(View.VISIBLE, view<View>(R.id.emptyBundlesView).visibility)
    }

    @Test
    fun theCouponButtonNeedsTextAndReloadsTheList() {
        open(all)
        rows()
        val button = view<View>(R.id.applyCouponButton)
        // The apply button stays disabled until the coupon field has text.
        assertFalse(button.isEnabled)
        view<EditText>(R.id.couponView).setText("WELCOME")
        assertTrue(button.isEnabled)
        val before = view<RecyclerView>(R.id.subscriptionsRecyclerView).adapter

        button.performClick()

        // Applying a coupon reloads the list with a new adapter, so the test waits until the
        // instance differs.
        waitUntil { view<RecyclerView>(R.id.subscriptionsRecyclerView).adapter !== before }
    }

    @Test
    fun anAnonymousUserSignsInFirstAndThenSeesTheBundleAlreadyPurchased() {
        open(all)
        clickRow("b-premium")
        val signIn = shadowOf(activity).nextStartedActivityForResult
        // An anonymous click starts the email sign-in for a result, and no confirmation is shown
        // yet.
        assertEquals(EmailAuthActivity::class.java.name, signIn.intent.component?.className)
        assertNull(activity.findViewById(R.id.confirmTitle))

        val auth = Robolectric.buildActivity(EmailAuthActivity::class.java, signIn.intent).setup().get()
        // The sign-in form's second child is the email field and its third the submit control.
        val form = auth.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        (form.getChildAt(1) as EditText).setText("vip@example.com")
        form.getChildAt(2).performClick()
        assertTrue(auth.isFinishing)
        // The result is delivered between pause and resume, in the same order as a real return
        // from another activity.
        screen.pause()
        shadowOf(activity).receiveResult(signIn.intent, shadowOf(auth).resultCode, shadowOf(auth).resultIntent)
        screen.resume()

        val confirm = confirm()!!
        // After signing in as the user who owns b-premium, confirmation says it is already
        // purchased and reports RESULT_OK.
        assertEquals(activity.getString(R.string.already_purchase), view<TextView>(R.id.confirmTitle).text)
        assertEquals(Activity.RESULT_OK, confirm.resultCode)
    }

    @Test
    fun confirmingAPaidPurchaseToastsAndReturnsOk() {
        open(all, user = "fan@example.com")
        clickRow("b-sports")
        confirm()
        BillingClient.approveNextPurchase("com.exampletv.sports.annual", 29_990_000, "USD")

        view<View>(R.id.confirmButton).performClick()

        // The loading view shows at once, while the purchase finishes asynchronously before the
        // activity closes.
        assertEquals(View.VISIBLE, view<View>(R.id.loadingView).visibility)
        waitUntil { activity.isFinishing }
        assertEquals(activity.getString(R.string.purchase_completed), ShadowToast.getTextOfLatestToast())
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals("from_test", shadowOf(activity).resultIntent.getStringExtra("extra_from"))
    }

    @Test
    fun aLockedVideoFromTheLauncherKeepsItsBuyButtonAfterACancelledFlowAndIsBoughtOnceApproved() = PhoneScreen().use { s ->
        s.row("Premium").performClick()
        s.await { s.rows().any { it.text == "Premium concert" && it.compoundDrawablesRelative[2] != null } }
        s.row("Premium concert").performClick()
        Session.getInstance().userEmail = "fan@example.com"
        screen = Robolectric.buildActivity(SubscriptionsActivity::class.java, shadowOf(s.activity).nextStartedActivityForResult.intent).setup()
        clickRow("b-p1")
        val confirm = confirm()!!
        assertEquals("Premium concert", view<TextView>(R.id.title).text.toString())
        assertEquals(activity.getString(R.string.get_unlimited_access), view<TextView>(R.id.description).text.toString())

        view<View>(R.id.confirmButton).performClick()

        // After the unpaid flow the confirm button is restored and loading is hidden, but the
        // activity stays open with result code 0.
        waitUntil { view<View>(R.id.confirmButton).run { alpha == 1f && visibility == View.VISIBLE } && view<View>(R.id.loadingView).visibility == View.GONE }
        assertFalse(activity.isFinishing)
        assertEquals(0, confirm.resultCode)

        BillingClient.approveNextPurchase("com.exampletv.p1", 1_990_000, "USD")
        view<View>(R.id.confirmButton).performClick()
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // Once the approved flow finishes, p1 resolves to a playable URL containing "/p1.m3u8?".
        assertTrue(s.component.videoUrlProvider.getVideoUrlData(VideoId("p1")).blockingGet().url.value.contains("/p1.m3u8?"))
    }

    @Test
    fun thePrivacyLinkOpensOnlyAfterTheParentalGate() {
        open(all, user = "fan@example.com")
        clickRow("b-sports")
        confirm()
        val text = view<TextView>(R.id.privacyTitle).text as Spanned
        val privacy = text.getSpans(0, text.length, ClickableSpan::class.java)
            .first { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) == "Privacy Policy" }
        // Opens the gate, reads both numbers from its "a + b" message and types their sum, or the
        // sum plus one for a wrong answer. The main looper then runs so the dialog's result takes
        // effect.
        fun answerGate(right: Boolean) {
            privacy.onClick(view(R.id.privacyTitle))
            val gate = ShadowDialog.getLatestDialog() as AlertDialog
            val (a, b) = Regex("(\\d+) \\+ (\\d+)").find(gate.findViewById<TextView>(android.R.id.message)!!.text)!!.destructured
            (gate.findViewById<ViewGroup>(R.id.custom)!!.getChildAt(0) as EditText).setText("${a.toInt() + b.toInt() + if (right) 0 else 1}")
            gate.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }

        answerGate(right = false)
        // A wrong answer must start nothing. Only the right one opens a VIEW intent for the
        // privacy URL.
        assertNull(shadowOf(activity).nextStartedActivity)
        answerGate(right = true)
        val browser: Intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals(activity.getString(R.string.remote_config_privacy_url), browser.dataString)
    }
}

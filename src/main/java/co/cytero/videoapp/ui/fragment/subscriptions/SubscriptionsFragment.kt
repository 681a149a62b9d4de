/*
 * Shows the subscriptions a user can buy, filtered by the product and bundle ids in bundleArgs,
 * and hands the chosen one to a confirmation screen in the host activity. When the activity is
 * created, it either restores the saved list or fetches bundles and non-purchased subscriptions
 * together, then maps them into SubscriptionItem rows, filters them and binds a new adapter. If
 * the session is anonymous, a purchase click stores the choice and starts email sign-in. The
 * result sets isAuthSuccess, and onResume then opens the confirmation for the stored choice.
 * Typing a coupon enables the apply button, and clicking it reloads the list.
 */
package co.cytero.videoapp.ui.fragment.subscriptions

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.OrientationHelper
import androidx.recyclerview.widget.RecyclerView
import co.cytero.common.data.subscription.ISubscriptionRepository
import co.cytero.core.analytics.AnalyticsHelper
import co.cytero.core.analytics.core.Screen
import co.cytero.core.api.model.Subscription
import co.cytero.core.data.entity.PlayableId
import co.cytero.core.ui.viewmodel.bundles.BundleArgs
import co.cytero.core.ui.viewmodel.bundles.ContentMetadata
import co.cytero.core.util.DPLog
import co.cytero.extenstions.find
import co.cytero.extenstions.setVisible
import co.cytero.extenstions.show
import co.cytero.videoapp.EmailAuthActivity
import co.cytero.videoapp.MainActivity
import co.cytero.videoapp.R
import co.cytero.videoapp.SubscriptionsActivity
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.data.Session
import co.cytero.videoapp.ui.util.AlertHelper
import co.cytero.videoapp.util.ActivityUtil
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxTextView
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.BiFunction
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject

@Deprecated("See subscription on TV and reuse it")
class SubscriptionsFragment : BaseSubscriptionsFragment(), SubscriptionsAdapter.Listener {

    /**
     * Supplies the product ids, bundle ids, metadata and playable id used for filtering and
     * confirmation. When it is null, showSubscriptions drops every PRODUCT item, because the
     * product id list is empty, and keeps all other items.
     */
    var bundleArgs: BundleArgs? = null
    /**
     * Holds the last loaded list before filtering, so it can be reused after recreation without a
     * new request.
     */
    private var allSubscriptions: List<SubscriptionItem>? = null
    /**
     * Set in onActivityResult. It forces a reload in onActivityCreated and lets onResume open the
     * confirmation for selectedBundle.
     */
    private var isAuthSuccess: Boolean = false
    /**
     * The subscription clicked while anonymous. onResume reads it once and then clears it.
     */
    private var selectedBundle: Subscription? = null
    /**
     * True only when the id list exists and has at least one entry; a null bundleArgs or an empty
     * list both give false.
     */
    private val hasBundleIds: Boolean
        get() = bundleArgs?.bundleIds?.isNotEmpty() == true
    private val hasProductIds: Boolean
        get() = bundleArgs?.productIds?.isNotEmpty() == true
    @Inject
    lateinit var subscriptionRepository: ISubscriptionRepository

    /**
     * Saved and restored with the instance state. updateFakeActionBar and showConfirmFragment read
     * KEY_FROM from the fragment arguments instead of this field.
     */
    var from: String? = null

    /**
     * Replaced by a new instance every time showSubscriptions runs.
     */
    private var subscriptionsAdapter: SubscriptionsAdapter? = null

    // views
    private lateinit var applyCouponButton: View
    private lateinit var couponView: EditText
    private lateinit var emptyBundlesView: View
    private lateinit var fakeActionBar: View
    private lateinit var fragmentTitleView: TextView
    private lateinit var loadingView: View
    private lateinit var subscriptionsRecyclerView: RecyclerView

    private lateinit var backButton: ImageButton


    /**
     * For either request code, both RESULT_OK and a skip-button result count as success. Other
     * request codes leave the flag unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 1086
            || requestCode == 1090) {
            isAuthSuccess = resultCode == Activity.RESULT_OK || data?.getBooleanExtra(
                "EXTRA_SKIP_BUTTON_CLICKED", false) ?: false
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate, so the lateinit repository is set before any
        // lifecycle code can touch it.
        CyteroApplication.getInstance().appComponent.inject(this)
        super.onCreate(savedInstanceState)
    }

    //
    // ========== UI ==========
    //

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_subscriptions,
            container,
            false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every view field is lateinit, so updateFakeActionBar and onActivityCreated must not run
        // before these lookups.
        applyCouponButton = view.find(R.id.applyCouponButton)
        couponView = view.find(R.id.couponView)
        emptyBundlesView = view.find(R.id.emptyBundlesView)
        fakeActionBar = view.find(R.id.fakeActionBar)
        fragmentTitleView = view.find(R.id.fragmentTitleView)
        loadingView = view.find(R.id.loadingView)
        subscriptionsRecyclerView = view.find(R.id.subscriptionsRecyclerView)
        backButton = view.find(R.id.back_button)

        // The result depends on orientation, so onConfigurationChanged repeats this call.
        updateFakeActionBar()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        DPLog.checkpoint()

        backButton.setOnClickListener {
            requireActivity().onBackPressed()
        }

        subscriptionsRecyclerView.run {
            layoutManager = LinearLayoutManager(activity,
                OrientationHelper.VERTICAL,
                false)
            addItemDecoration(DividerItemDecoration(activity,
                DividerItemDecoration.VERTICAL).apply {
                // The !! throws if the divider drawable cannot be resolved.
                setDrawable(ContextCompat.getDrawable(requireActivity(), R.drawable.divider)!!)
            })
        }

        // Runs only on recreation. The restored values overwrite any bundleArgs and from that the
        // caller set on the new instance.
        savedInstanceState?.run {
            allSubscriptions =
                    getSerializable(KEY_ALL_SUBSCRIPTIONS) as ArrayList<SubscriptionItem>?
            bundleArgs =
                    getParcelable(KEY_BUNDLE_ARG)
            selectedBundle =
                    getSerializable(KEY_SELECTED_SUBSCRIPTION) as? Subscription
            isAuthSuccess = getBoolean(KEY_AUTH_SUCCESS, false)

            from = getString(KEY_FROM)
        }

        if (hasBundleIds || hasProductIds) {
            fragmentTitleView.setText(R.string.subscriptions_for_video_title)
        } else {
            val name = getString(R.string.app_name)
            fragmentTitleView.text = getString(R.string.subscriptions_default_title, name)
        }

        // The cache is used only when no sign-in or skip has happened. After one, the list is
        // fetched again.
        if (allSubscriptions != null && !isAuthSuccess) {
            allSubscriptions?.let { showSubscriptions(it) }
        } else {
            requestSubscriptions()
        }

        // The rx subscriptions made here are released through disposeOnDetach.
        setupEvents()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        updateFakeActionBar()
    }

    private fun updateFakeActionBar() {
        val from = arguments?.getString(KEY_FROM)
        // If the arguments carry any other KEY_FROM value, or none, only the back button is shown.
        // For "friom_left_menu", the fake action bar is visible in landscape and gone otherwise.
        if ("friom_left_menu" != from) {
            backButton.show()
        } else {
            fakeActionBar.setVisible(isLandscape)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.run {
            putParcelable(KEY_BUNDLE_ARG, bundleArgs)
            // The list is copied into an ArrayList because putSerializable needs a Serializable
            // value; a null cache is stored as null.
            putSerializable(KEY_ALL_SUBSCRIPTIONS, allSubscriptions?.let { ArrayList(it) })
            putSerializable(KEY_SELECTED_SUBSCRIPTION, selectedBundle)
            putSerializable(KEY_AUTH_SUCCESS, isAuthSuccess)

            putString(KEY_FROM, from)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        // selectedBundle is cleared before the check, so each selection triggers at most one
        // confirmation, and a failed sign-in discards it. The post defers the screen change to the
        // view's message queue, and nothing happens if the view is gone. Unlike the signed-in
        // click path, both flags are false here.
        selectedBundle?.let {
            selectedBundle = null
            if (isAuthSuccess) {
                view?.post {
                    showConfirmFragment(it, bundleArgs?.metadata, bundleArgs?.playableId, false, false)
                }
            }
        }
    }

    override fun getLoadingProgressView(): View {
        return loadingView
    }

    //
    // ========== helpers ==========
    //

    private fun requestSubscriptions() {
        // Loading runs on the io scheduler and results arrive on the main thread. On success,
        // showSubscriptions hides the progress view itself; on error, this handler hides it and
        // shows a toast.
        disposeOnDetach(getSubscriptionObservable()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                showSubscriptions(it)
            }, {
                hideLoadingProgress()
                AlertHelper.toast(activity, R.string.error_cannot_get_subscriptions)
            })
        )
    }

    private fun getSubscriptionObservable(): Single<List<SubscriptionItem>> {
        val bundles: Single<List<Subscription>> = subscriptionRepository.bundles
        val nonPurchasedSubs: Single<List<Subscription>> = subscriptionRepository.getNonPurchasedSubscriptions(null)

        // zip emits only once both sources succeed, so an error from either one fails the whole
        // load and takes the toast path.
        return Single.zip(bundles, nonPurchasedSubs, BiFunction { _bundles, nonPurchased ->
            mapItems(_bundles, nonPurchased)
        })
    }

    private fun mapItems(
        bundles: List<Subscription>,
        nonPurchasedSubscriptions: List<Subscription>?
    ): List<SubscriptionItem> {
        // Example: a BUNDLE item with id 5 and a non-purchased list of ids 3 and 7 gets true; if 5
        // were in that list it would get false. PRODUCT items and a null list always give false.
        // Each item also carries the current metadata.
        return bundles.map {
            // flag is set for non-product subscriptions that are absent from the non-purchased list
            SubscriptionItem(
                it,
                it.type != "PRODUCT" && nonPurchasedSubscriptions?.none { nonPurchased ->
                nonPurchased.id == it.id
            } ?: false,
                bundleArgs?.metadata
            )
        }
    }

    override fun onSubscriptionPurchaseClick(subscription: Subscription) {
        val session = Session.getInstance()
        // An anonymous user must sign in or skip first. The choice is kept in selectedBundle, and
        // the result arrives in onActivityResult under request code 1086.
        if (session.isAnonymous) {
            selectedBundle = subscription
            startActivityForResult(Intent(context, EmailAuthActivity::class.java).apply {
                putExtra("IGNORE_PROFILE_INFO", true)
                putExtra("extra_from", "from_subscription")
                putExtra("EXTRA_SHOW_SKIP_BUTTON", true)
            }, 1086)
        } else {
            showConfirmFragment(subscription, bundleArgs?.metadata, bundleArgs?.playableId, true, true)
        }
    }

    /**
     * Stores the unfiltered list for saving, then filters it. Example: with product ids [p1] and
     * no bundle ids, only the PRODUCT item p1 stays, because non-product items are matched against
     * the empty bundle id list. With no ids at all, every non-product item stays.
     */
    private fun showSubscriptions(subs: List<SubscriptionItem>) {
        hideLoadingProgress()
        allSubscriptions = subs

        val productIds = bundleArgs?.productIds ?: emptyList()
        val bundleIds = bundleArgs?.bundleIds ?: emptyList()

        val isProdSub = hasProductIds
        val isBundleSub = hasBundleIds

        val filteredItems = subs.filter { item ->
            if (item.subscription.type == "PRODUCT")
                productIds.any { it.id == item.subscription.id }
            else if (isProdSub || isBundleSub)
                bundleIds.any { it.id == item.subscription.id }
            else true
        }

        if (filteredItems.isEmpty()) {
            emptyBundlesView.visibility = View.VISIBLE
        } else {
            // INVISIBLE hides the view but keeps its layout space.
            emptyBundlesView.visibility = View.INVISIBLE
        }

        subscriptionsAdapter = SubscriptionsAdapter(filteredItems, this)
        subscriptionsRecyclerView.adapter = subscriptionsAdapter
    }

    /**
     * Copies this fragment's KEY_FROM argument into the new fragment's arguments as "extra_from",
     * creating a Bundle if newInstance set none. If the host is neither MainActivity nor
     * SubscriptionsActivity, the built fragment is never shown.
     */
    internal fun showConfirmFragment(bundle: Subscription, contentMetadata: ContentMetadata?,
                                     playableItemId: PlayableId?, isForceBuy: Boolean, isAllAnim: Boolean) {
        val builder = ConfirmSubscriptionFragment.newInstance(bundle, contentMetadata,
            playableItemId?.id, isForceBuy)
        val arguments = builder.arguments ?: Bundle()
        arguments.putString("extra_from", this.arguments?.getString(KEY_FROM))
        builder.arguments = arguments

        if (activity is MainActivity) {
            (activity as MainActivity).showConfirmSubscriptionScreen(builder, isAllAnim)
        } else if (activity is SubscriptionsActivity) {
            (activity as SubscriptionsActivity).showConfirmSubscriptionScreen(builder, isAllAnim)
        }
    }

    //
    // ========== adapter listener ==========
    //

    override fun onBindPrice(item: Item, price: TextView, duration: TextView) {
        bindPriceForSubscription(item, price, duration)
    }

    override fun onBindBundleContent(bundleContent: TextView, item: Item) {
        bindBundleContent(bundleContent, item)
    }

    /**
     * The analytics screen event is sent only when the fragment becomes visible, not when it is
     * hidden.
     */
    override fun onVisibilityChanged(isVisible: Boolean) {
        super.onVisibilityChanged(isVisible)
        if (isVisible) {
            AnalyticsHelper.goingToScreen(Screen.Subscription)
        }
    }

    /**
     * The textChanges stream emits the current text when subscribed, so the apply button starts
     * disabled for an empty field. A click hides the keyboard and reloads the whole list.
     */
    fun setupEvents() {
        listOf(
            RxTextView.textChanges(couponView).subscribe { charSequence ->
                applyCouponButton.isEnabled = !TextUtils.isEmpty(charSequence)
            },
            RxView.clicks(applyCouponButton).subscribe {
                ActivityUtil.hideSoftKeyboard(activity, couponView)
                requestSubscriptions()
            },
            ).forEach { disposeOnDetach(it) }
}


    companion object {

        /**
         * Public argument key that callers set. This fragment reads it from its arguments and also
         * uses it to save and restore from.
         */
        const val KEY_FROM = "key_from"

        /**
         * Under this key, the saved state stores the whole BundleArgs parcelable, not just the
         * bundle ids.
         */
        private const val KEY_BUNDLE_ARG = "bundle_ids"
        private const val KEY_SELECTED_SUBSCRIPTION = "key_selected_subscription"
        private const val KEY_AUTH_SUCCESS = "key_auth_success"

        private const val KEY_ALL_SUBSCRIPTIONS = "all_subscriptions"
    }
}

/*
 * Shows a confirmation screen for buying one subscription or product, with a purchase button,
 * trial and price details, and terms and privacy links. Arguments from newInstance are read in
 * onActivityCreated, views are found in onViewCreated, and the item is then bound and its purchase
 * state resolved. For bundles, ownership is checked against purchased bundle ids before the button
 * is wired; for products it is not checked. Purchase progress arrives through the purchase service
 * status stream, which toggles loading and closes the screen on success. Both links are held
 * behind a parental gate whose result is delivered back through onParentalGateCompleted.
 */
package co.cytero.videoapp.ui.fragment.subscriptions

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.text.Annotation
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannedString
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toolbar

import androidx.core.content.ContextCompat

import co.cytero.common.data.subscription.ISubscriptionRepository
import co.cytero.common.patterns.Mapper
import co.cytero.common.presentation.models.PresentationPurchaseStatus
import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.analytics.AnalyticsHelper
import co.cytero.core.analytics.core.Screen
import co.cytero.core.api.model.Subscription
import co.cytero.core.ui.viewmodel.bundles.ContentMetadata
import co.cytero.core.util.ActivityHolder
import co.cytero.extenstions.find
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.extenstions.setVisible
import co.cytero.videoapp.R
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.remote.config.IRemoteConfig
import co.cytero.videoapp.services.purchase.PurchaseService
import co.cytero.videoapp.ui.parental.gate.ParentalGateActivity
import co.cytero.videoapp.ui.util.AlertHelper
import co.cytero.videoapp.util.AnimUtil
import co.cytero.videoapp.util.UrlLinkSpan

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer

import java.util.concurrent.atomic.AtomicBoolean

import javax.inject.Inject

@Deprecated("See subscription on TV and reuse it")
class ConfirmSubscriptionFragment : BaseSubscriptionsFragment() {

    /**
     * Injected fields are filled in onCreate, so they can't be used before that callback runs.
     */
    @Inject
    lateinit var purchaseService: PurchaseService

    @Inject
    lateinit var purchaseStatusMapper: Mapper<PurchaseService.PurchaseStatus, PresentationPurchaseStatus>

    @Inject
    lateinit var subscriptionRepository: ISubscriptionRepository

    @Inject
    lateinit var schedulers: SchedulersSet

    @Inject
    lateinit var remoteConfig: IRemoteConfig

    /**
     * View references are assigned in onViewCreated and reassigned each time the view is
     * recreated.
     */
    private lateinit var subscriptionRoot: View
    private lateinit var privacyTitle: TextView
    private lateinit var privacyMessage: TextView
    private lateinit var confirmTitle: TextView
    private lateinit var confirmButton: View
    private lateinit var loadingView: View
    private lateinit var toolbar: Toolbar
    private lateinit var subscription: Subscription
    private lateinit var holder: SubscriptionViewHolder
    /**
     * Holds the bound item, including its purchase flag, and is written to the saved state so a
     * recreated fragment skips the ownership lookup.
     */
    private lateinit var itemForBinder: Item
    private var contentMetadata: ContentMetadata? = null
    private var videoUid: String? = null

    private val disposables = CompositeDisposable()

    /**
     * Both spans are assigned only if the privacy title resource has the matching link annotation;
     * onParentalGateCompleted reads them.
     */
    private lateinit var termsLinkSpan: UrlLinkSpan
    private lateinit var privacyLinkSpan: UrlLinkSpan
    /**
     * Once set to true by a gate result, no code shown sets it back, so later link taps open
     * directly.
     */
    var isCompletedParentalGate = false

    /**
     * Becomes RESULT_OK after a completed purchase or when the item is already owned; it stays 0
     * otherwise.
     */
    var resultCode = 0
        private set

    /**
     * Overrides only the exit animation; enter animations always use the transaction's own
     * resource.
     */
    var exitAnim: Int? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Injection runs before super.onCreate so the fields are ready for any callback that super
        // triggers.
        CyteroApplication.getInstance().appComponent.inject(this)
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_confirm_subscription, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        subscriptionRoot = view.find(R.id.subscription_root)
        privacyTitle = view.find(R.id.privacyTitle)
        privacyMessage = view.find(R.id.privacyMessage)
        confirmTitle = view.find(R.id.confirmTitle)
        confirmButton = view.find(R.id.confirmButton)
        loadingView = view.find(R.id.loadingView)
        toolbar = view.find(R.id.toolbar)

        // The status subscription is tied to the view, and onDestroyView clears it.
        bindPurchaseStatus()
        updateFakeActionBar()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // clear() rather than dispose() keeps the composite usable for the next view; onDestroy
        // disposes it for good.
        disposables.clear()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // Arguments are mandatory; newInstance always sets them.
        val arguments = arguments ?: throw NullPointerException("please set arguments")
        val isForceBuy = arguments.getBoolean(FORCE_BUY_KEY, false)
        subscription = arguments.getSerializable(SUBSCRIPTION_KEY) as Subscription
        contentMetadata = arguments.getParcelable(CONTENT_METADATA)
        videoUid = arguments.getString(VIDEO_UID_KEY)
        // A null channel list becomes empty so Item always receives a list.
        val channels = subscription.channels?.toList() ?: emptyList()

        holder = SubscriptionViewHolder(subscriptionRoot)

        // On first creation the item is built from the subscription; after recreation the saved
        // copy is used, keeping any ownership result already found.
        itemForBinder =
                if (savedInstanceState == null) Item(channels, subscription.planType, subscription.price, subscription.annualPrice)
                else savedInstanceState.getSerializable(ITEM_FOR_BINDER_KEY) as Item

        bindSubscriptionItem()
        bindTerms()

        // Only a fresh start resolves ownership; a restored fragment already has its flag and goes
        // straight to updateText.
        if (savedInstanceState == null) {
            initSubscriptionItem(isForceBuy, subscription)
        } else {
            updateText()
        }
    }

    override fun onResume() {
        super.onResume()
        AnalyticsHelper.goingToScreen(Screen.ConfirmSubscription)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // The toolbar is re-evaluated on rotation because its visibility depends on orientation.
        updateFakeActionBar()
    }

    private fun updateFakeActionBar() {
        // Unless opened from the left menu, the navigation button pops this fragment; from the
        // menu the toolbar has no icon and shows only in landscape.
        if (arguments?.getString(EXTRA_FROM) != "friom_left_menu") {
            toolbar.setNavigationOnClickListener { parentFragmentManager.popBackStack() }
        } else {
            toolbar.setVisible(isLandscape())
            toolbar.navigationIcon = null
        }
    }

    private fun bindPurchaseStatus() {
        // Raw purchase statuses are mapped to presentation statuses and handled on the main
        // scheduler, since the handler touches views.
        disposables.add(
            purchaseService.status
                .map { purchaseStatusMapper.map(it) }
                .observeOn(schedulers.main)
                .subscribeNoErrors {
                    when (it) {
                        PresentationPurchaseStatus.Initiated -> {
                            startLoading()
                        }
                        PresentationPurchaseStatus.Cancelled -> {
                            finishLoading()
                        }
                        is PresentationPurchaseStatus.Completed -> {
                            finishLoading()
                            AlertHelper.toast(this, it.message)
                            // The result is set before going back so the host can read RESULT_OK
                            // after this fragment leaves.
                            resultCode = Activity.RESULT_OK
                            activity?.onBackPressed()
                        }
                        is PresentationPurchaseStatus.Failed -> {
                            finishLoading()
                            AlertHelper.toast(this, it.message)
                        }
                    }
                }
        )
    }

    private fun bindSubscriptionItem() {
        // Products take their title from the content metadata and a fixed description; other types
        // use the subscription's own text.
        if (subscription.type == "PRODUCT") {
            holder.title.text = contentMetadata?.title
            holder.bindDescription(getString(R.string.get_unlimited_access))
        } else {
            holder.title.text = subscription.title
            holder.bindDescription(subscription.description)
        }

        bindBundleContent(holder.bundleContent, itemForBinder)
    }

    private fun bindTerms() {
        val context = requireContext()
        val linkColor = ContextCompat.getColor(context, R.color.accent2)

        // The cast requires the string resource to carry markup, so getText returns a
        // SpannedString; plain text would fail the cast.
        val privacyString = resources.getText(R.string.confirm_privacy_title) as SpannedString
        // A mutable copy is needed because spans can't be added to the SpannedString itself.
        val clickablePrivacyString = SpannableString(privacyString)

        // Each annotation with key "link" marks a range; its value selects the privacy or terms
        // span, which is laid over exactly that range, and other values are skipped.
        privacyString
            .getSpans(0, privacyString.length, Annotation::class.java)
            .toList()
            .filter { it.key == "link" }
            .forEach { annotation ->
                annotation.value?.let {
                    when (it) {
                        "privacyPolicy" -> {
                            // The URL comes from remote config at bind time, not at click time.
                            privacyLinkSpan = object : UrlLinkSpan(remoteConfig.data.privacyUrl, context, linkColor) {
                                // The link opens only once the parental gate has been passed
                                override fun onClick(widget: View) {
                                    if (isCompletedParentalGate) {
                                        super.onClick(widget)
                                    } else {
                                        // The request code tells onParentalGateCompleted which
                                        // link to open once the gate is passed.
                                        openParentalGateScreen(PRIVACY_REQUEST)
                                    }
                                }
                            }
                            clickablePrivacyString.setSpan(
                                privacyLinkSpan,
                                privacyString.getSpanStart(annotation),
                                privacyString.getSpanEnd(annotation),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                        "termsOfServices" -> {
                            termsLinkSpan = object : UrlLinkSpan(remoteConfig.data.termsUrl, context, linkColor) {
                                // The link opens only once the parental gate has been passed
                                override fun onClick(widget: View) {
                                    if (isCompletedParentalGate) {
                                        super.onClick(widget)
                                    } else {
                                        openParentalGateScreen(TERMS_REQUEST)
                                    }
                                }
                            }
                            clickablePrivacyString.setSpan(
                                termsLinkSpan,
                                privacyString.getSpanStart(annotation),
                                privacyString.getSpanEnd(annotation),
                                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                        }
                    }
                }
            }

        with(privacyTitle) {
            // Without LinkMovementMethod the spans would not receive clicks; the transparent
            // highlight hides the tap background.
            movementMethod = LinkMovementMethod.getInstance()
            setText(clickablePrivacyString, TextView.BufferType.SPANNABLE)
            highlightColor = Color.TRANSPARENT
        }

        // The message is formatted with the app's name.
        privacyMessage.text = getString(R.string.confirm_privacy_message, getString(R.string.app_name))
    }

    internal fun openParentalGateScreen(requestCode: Int) {
        (activity as? ParentalGateActivity)?.openParentalGateScreen(requestCode)
    }

    private fun initSubscriptionItem(isForceBuy: Boolean, subscription: Subscription) {
        // Force buy skips the ownership lookup and shows the item as it was built.
        if (isForceBuy) {
            updateText()
        } else {
            if (subscription.type == "PRODUCT") {
                // Products are never checked against purchased bundles; false is passed as the
                // second Item argument.
                itemForBinder = Item(itemForBinder, false)
                updateText()
            } else {
                // The flag is a mutable holder that the stream callbacks capture and update.
                val bundlesFound = AtomicBoolean(false)
                // Purchased bundle ids are flattened and filtered to this subscription's id, so
                // any match sets the flag; e.g. ids [a, b] with id b emit once and mark it found,
                // and on completion the item is rebuilt with the flag.
                disposables.add(subscriptionRepository.purchasedBundles
                    .toObservable()
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe {
                        // Loading shows while the lookup runs; updateText ends it.
                        startLoading()
                    }
                    .map { it.toList() }
                    .flatMapIterable { it }
                    .filter { it == subscription.id }
                    .subscribe(
                        Consumer { bundlesFound.set(true) },
                        Consumer { bundlesFound.set(false) },
                        Action {
                            itemForBinder = Item(itemForBinder, bundlesFound.get())
                            updateText()
                        }
                    )
                )
            }
        }
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return try {
            // Entering always uses nextAnim; exiting uses exitAnim when set, otherwise nextAnim.
            // If loading fails, as with an id of 0, the default from super is used.
            val animId = (if (enter) null else exitAnim) ?: nextAnim
            AnimationUtils.loadAnimation(activity, animId)
        } catch (e: Exception) {
            super.onCreateAnimation(transit, enter, nextAnim)
        }
    }

    /**
     * Loading swaps the confirm button for the spinner; finishLoading swaps them back.
     */
    private fun startLoading() {
        AnimUtil.showWithFade(loadingView)
        AnimUtil.hideWithFade(confirmButton)
    }

    private fun finishLoading() {
        AnimUtil.hideWithFade(loadingView)
        AnimUtil.showWithFade(confirmButton)
    }

    private fun updateText() {
        finishLoading()
        AnimUtil.showWithFade(confirmTitle)

        // An owned item needs no purchase, so the button just goes back and the trial and privacy
        // text are hidden.
        if (itemForBinder.isPurchase) {
            resultCode = Activity.RESULT_OK
            confirmTitle.setText(R.string.already_purchase)
            confirmButton.setOnClickListener { activity?.onBackPressed() }
            AnimUtil.hideWithFade(holder.trial)
            AnimUtil.hideWithFade(privacyTitle)
            AnimUtil.hideWithFade(privacyMessage)
        } else {
            holder.bindTrial(subscription, itemForBinder.isPurchase)
            confirmTitle.setText(R.string.confirm_purchase)
            confirmButton.setOnClickListener {
                // With no payment frequency or no attached activity the tap is ignored and loading
                // never starts.
                val paymentFrequency = subscription.paymentFrequency ?: return@setOnClickListener
                val activity = activity ?: return@setOnClickListener
                startLoading()
                // Products are consumable and need the video uid passed to newInstance;
                // requireNotNull throws if it is missing. Every other type is non-consumable.
                val purchaseRequest = when (subscription.type) {
                    "PRODUCT" -> PurchaseService.PurchaseRequest.Consumable(
                        ActivityHolder.Impl(activity),
                        subscription.productId,
                        subscription.id,
                        paymentFrequency,
                        requireNotNull(videoUid)
                    )
                    else -> PurchaseService.PurchaseRequest.NonConsumable(
                        ActivityHolder.Impl(activity),
                        subscription.productId,
                        subscription.id,
                        paymentFrequency
                    )
                }
                // The outcome comes back through the status stream bound in bindPurchaseStatus,
                // not from this call.
                purchaseService.purchaseItem(purchaseRequest)
            }
            AnimUtil.showWithFade(holder.trial)
            AnimUtil.showWithFade(privacyTitle)
            AnimUtil.showWithFade(privacyMessage)
        }
        // The price is bound in both branches.
        bindPriceForSubscription(itemForBinder, holder.price, holder.duration)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saved so onActivityCreated can restore the item with its purchase flag.
        outState.putSerializable(ITEM_FOR_BINDER_KEY, itemForBinder)
        super.onSaveInstanceState(outState)
    }

    override fun onDestroy() {
        super.onDestroy()
        disposables.dispose()
    }

    fun onParentalGateCompleted(requestCode: Int) {
        // The flag is set first so the span's onClick override passes through and opens the URL.
        // Codes other than the two requests are ignored, and the matching span must already exist.
        isCompletedParentalGate = true
        if (requestCode == TERMS_REQUEST) {
            termsLinkSpan.onClick(privacyTitle)
        } else if (requestCode == PRIVACY_REQUEST) {
            privacyLinkSpan.onClick(privacyTitle)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(subscription: Subscription, metadata: ContentMetadata?, videoUid: String? = null, isForceBuy: Boolean = false): ConfirmSubscriptionFragment {
            return ConfirmSubscriptionFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(SUBSCRIPTION_KEY, subscription)
                    putBoolean(FORCE_BUY_KEY, isForceBuy)
                    videoUid?.let { putString(VIDEO_UID_KEY, it) }
                    putParcelable(CONTENT_METADATA, metadata)
                }
            }
        }

        private const val FORCE_BUY_KEY = "force_buy_key"
        private const val SUBSCRIPTION_KEY = "subscription_key"
        private const val ITEM_FOR_BINDER_KEY = "item_for_binder_key"
        private const val CONTENT_METADATA = "content_metadata_key"
        private const val VIDEO_UID_KEY = "video_uid_key"
        /**
         * Read by updateFakeActionBar; newInstance never sets it, so callers add it to the
         * arguments themselves.
         */
        const val EXTRA_FROM = "extra_from"

        /**
         * Request codes passed to the parental gate and matched again in onParentalGateCompleted.
         */
        const val PRIVACY_REQUEST = 5323
        const val TERMS_REQUEST = 5322
    }
}

/*
 * Shows a title and one button per bundle in a vertical list that is built in code rather than
 * from a layout. A caller starts the screen through show, which puts the BundleArgs extra in the
 * intent. onCreate reads that extra and builds a BundlesViewModel. The view model's factory lambda
 * creates one PurchaseBundle view model for each item the user picks. Every subscription is added
 * to the view model, so the single dispose call in onDestroy stops the list load and any running
 * purchase.
 */
package co.cytero.tvapp.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import co.cytero.core.ui.viewmodel.bundles.BundleArgs
import co.cytero.core.util.ActivityHolder
import co.cytero.tvapp.ui.viewmodel.bundles.BundleItemViewData
import co.cytero.tvapp.ui.viewmodel.bundles.BundlesViewModel
import co.cytero.tvapp.ui.viewmodel.bundles.PurchaseBundle
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.R
import co.cytero.videoapp.ui.util.AlertHelper

/** The TV paywall: lists the bundles of its BundleArgs; choosing one buys it, and a purchase returns RESULT_OK. */
class BundlesActivity : FragmentActivity() {

    companion object {
        /**
         * The result comes back to the fragment passed to show under this code; RESULT_OK is set
         * only after a successful purchase.
         */
        const val REQUEST_CODE = 4021
        private const val EXTRA_BUNDLE_ARGS = "bundle_args"

        fun show(from: Fragment, bundleArgs: BundleArgs) {
            val intent = Intent(from.requireContext(), BundlesActivity::class.java)
            // Starting from the fragment rather than its activity makes the fragment receive the
            // result.
            from.startActivityForResult(intent.putExtra(EXTRA_BUNDLE_ARGS, bundleArgs), REQUEST_CODE)
        }
    }

    private lateinit var viewModel: BundlesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val component = CyteroApplication.getInstance().appComponent
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Converts 48dp to pixels; for example, at density 2.0 this gives 96 px on each side.
            val padding = (48 * resources.displayMetrics.density).toInt()
            setPadding(padding, padding, padding, padding)
            addView(TextView(this@BundlesActivity).apply { setText(R.string.bundles_title) })
        }
        setContentView(ScrollView(this).apply { addView(list) })

        // requireNotNull throws if the intent has no BundleArgs extra, so the screen has to be
        // opened through show.
        viewModel = BundlesViewModel(
            requireNotNull(intent.getParcelableExtra(EXTRA_BUNDLE_ARGS)),
            component.subscriptionRepository
        ) {
            // BundlesViewModel.buy calls this once per purchase, with it being the chosen item;
            // both the view and the activity holder wrap this activity.
            PurchaseBundle.ViewModel.Impl(
                PurchaseBundle.View.Impl(this), ActivityHolder.Impl(this), component.schedulersSet,
                component.purchaseService, component.purchaseStatusMapper, it
            )
        }
        // items is a Single, so this block runs at most once, on the main scheduler, before any
        // view is added; a load error shows a toast and leaves only the title.
        viewModel += viewModel.items.observeOn(component.schedulersSet.main).subscribe({ items ->
            if (items.isEmpty()) list.addView(TextView(this).apply { setText(R.string.no_bundles) })
            items.forEach { item ->
                list.addView(Button(this).apply {
                    text = getString(R.string.bundle_offer, item.subscription.title, item.subscription.price)
                    setOnClickListener { buy(item) }
                })
            }
            // Child 0 is the title, so child 1 is either the first offer button or the no-bundles
            // message, which gives the TV remote a starting focus.
            list.getChildAt(1)?.requestFocus()
        }, { AlertHelper.toast(this, R.string.error_cannot_get_subscriptions) })
    }

    private fun buy(item: BundleItemViewData) {
        viewModel += viewModel.buy(item).subscribe {
            // Only a Success result closes the screen; any other result keeps the buttons so
            // another bundle can be chosen.
            if (it == PurchaseBundle.Result.Success) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Runs before super.onDestroy so the items and purchase subscriptions stop before they can
        // touch views that are being destroyed.
        viewModel.dispose()
        super.onDestroy()
    }
}

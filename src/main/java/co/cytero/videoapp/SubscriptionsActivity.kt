/*
 * Runs the subscription flow behind a parental gate. A caller starts it for a result, passing a
 * BundleArgs parcel and a "from" string. onCreate adds the subscriptions fragment once, and
 * showConfirmSubscriptionScreen swaps in the confirm fragment on the back stack. The result
 * defaults to cancelled with the "from" value echoed back. It becomes OK only when back is pressed
 * while the confirm fragment reports RESULT_OK.
 */
package co.cytero.videoapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import co.cytero.videoapp.ui.parental.gate.ParentalGateActivity
import co.cytero.core.ui.viewmodel.bundles.BundleArgs
import co.cytero.core.util.DPLog
import co.cytero.videoapp.ui.fragment.subscriptions.ConfirmSubscriptionFragment
import co.cytero.videoapp.ui.fragment.subscriptions.SubscriptionsFragment

class SubscriptionsActivity : ParentalGateActivity() {

    companion object {

        private val EXTRA_BUNDLE_ARG = "bundle_args"

        private val SUBSCRIPTION_FRAGMENT_TAG = "subs_fragment_tag"
        private val CONFIRM_FRAGMENT_TAG = "confirm_fragment_tag"

        const val EXTRA_FROM = "extra_from"

        @JvmStatic
        fun show(activity: Activity, args: BundleArgs, from: String, requestCode: Int) {
            val intent = Intent(activity, SubscriptionsActivity::class.java)
            intent.putExtra(EXTRA_BUNDLE_ARG, args)
            intent.putExtra(EXTRA_FROM, from)
            activity.startActivityForResult(intent, requestCode)
            activity.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down)
        }

    }

    private lateinit var resultIntent: Intent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_subscriptions)

        CyteroApplication.getInstance().appComponent.inject(this)
        // Only on first creation: after recreation the fragment manager restores the fragment
        // under its tag, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = SubscriptionsFragment().apply {
                val bundleArgs = intent.getParcelableExtra<BundleArgs>(EXTRA_BUNDLE_ARG)
                // Keeps any arguments already present and adds the origin under "key_from", on top
                // of the field set below; a fresh fragment has none, so a new Bundle is made.
                arguments = (arguments ?: Bundle()).apply {
                    putString("key_from", intent.getStringExtra(EXTRA_FROM))
                }

                this.bundleArgs = bundleArgs
                this.from = intent.getStringExtra(EXTRA_FROM)
            }


            supportFragmentManager.beginTransaction()
                    .add(R.id.subscriptions, fragment, SUBSCRIPTION_FRAGMENT_TAG)
                    .commit()
        }

        // The cancelled result with the origin is set up front, so leaving by any path other than
        // onSubscriptionFinished reports RESULT_CANCELED; it runs on every onCreate because
        // resultIntent is lateinit.
        resultIntent = Intent().putExtra(EXTRA_FROM, intent.getStringExtra(EXTRA_FROM))
        setResult(Activity.RESULT_CANCELED, resultIntent)

        DPLog.checkpoint()
    }

    private fun onSubscriptionFinished() {
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun onBackPressed() {
        // If the confirm screen reports a completed subscription, finish with RESULT_OK;
        // otherwise fall back to the default back handling.
        val fragment = supportFragmentManager
                .findFragmentByTag(CONFIRM_FRAGMENT_TAG)
                as? ConfirmSubscriptionFragment
        // With no confirm fragment, or one whose resultCode is not OK, default back handling pops
        // back to the list or closes with the cancelled result.
        fragment?.let {
            if (it.resultCode == Activity.RESULT_OK) {
                onSubscriptionFinished()
            } else {
                super.onBackPressed()
            }
        } ?: super.onBackPressed()
    }

    fun showConfirmSubscriptionScreen(fragment: ConfirmSubscriptionFragment, isAnimOpen: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()

        if (isAnimOpen) {
            transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_left, R.anim.slide_in_right, R.anim.slide_out_right)
        } else {
            // Without opening animation the confirm screen appears instantly, but popping it still
            // slides like the animated case.
            transaction.setCustomAnimations(0, 0, R.anim.slide_in_right, R.anim.slide_out_right)
        }
        // Added to the back stack, so back returns to the subscriptions fragment instead of
        // closing the activity.
        transaction.replace(R.id.subscriptions, fragment, CONFIRM_FRAGMENT_TAG)
                .addToBackStack(null)
                .commit()
    }
}

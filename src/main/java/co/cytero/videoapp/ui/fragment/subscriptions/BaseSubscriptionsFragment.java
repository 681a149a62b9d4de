package co.cytero.videoapp.ui.fragment.subscriptions;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import co.cytero.videoapp.R;
import co.cytero.videoapp.ui.base.BaseFragment;

/** Shared binding of the subscription list and confirm screens. */
public class BaseSubscriptionsFragment extends BaseFragment {

    /** The price and its period, e.g. "$4.99" and "per month, or $49.99 per year". */
    protected void bindPriceForSubscription(Item item, TextView price, TextView duration) {
        price.setText(item.getPrice());
        String plan = item.getPlanType();
        String period = getString("monthly".equals(plan) ? R.string.plan_monthly
                : "annual".equals(plan) ? R.string.plan_annual : R.string.plan_one_time);
        if (item.getAnnualPrice() != null && !"annual".equals(plan)) {
            period = getString(R.string.plan_or_annual, period, item.getAnnualPrice());
        }
        duration.setText(period);
    }

    /** The channels the bundle opens; hidden when it names none. */
    protected void bindBundleContent(TextView bundleContent, Item item) {
        if (item.getChannels().isEmpty()) {
            bundleContent.setVisibility(View.GONE);
        } else {
            bundleContent.setVisibility(View.VISIBLE);
            bundleContent.setText(getString(R.string.bundle_content, TextUtils.join(", ", item.getChannels())));
        }
    }
}

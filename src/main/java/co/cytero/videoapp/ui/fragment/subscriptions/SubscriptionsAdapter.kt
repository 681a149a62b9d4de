/*
 * Shows a list of SubscriptionItem rows. Each bind picks the title and description by subscription
 * type and sets the trial label. It then hands price and bundle-content binding to the Listener
 * and wires taps on unpurchased rows to a purchase callback. Assigning subscriptions rebinds the
 * whole list.
 */
package co.cytero.videoapp.ui.fragment.subscriptions

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import co.cytero.core.api.model.Subscription
import co.cytero.videoapp.R
import co.cytero.videoapp.ui.util.ViewUtil

class SubscriptionsAdapter(
        subscriptions: List<SubscriptionItem>,
        private val listener: Listener
) : RecyclerView.Adapter<SubscriptionViewHolder>() {

    var subscriptions: List<SubscriptionItem> = subscriptions
        set(value) {
            field = value
            // A full refresh with no diffing, so every visible row is rebound.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubscriptionViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return SubscriptionViewHolder(inflater.inflate(R.layout.item_subscription, parent, false))
    }

    override fun onBindViewHolder(holder: SubscriptionViewHolder, position: Int) {
        val subscriptionItem = subscriptions[holder.adapterPosition]
        val isPurchased = subscriptionItem.isPurchased
        val sub = subscriptionItem.subscription

        // PRODUCT rows take their title from metadata, which is blank when metadata is null, plus
        // a fixed description. All other types use the subscription's own HTML title and
        // description.
        if (sub.type == "PRODUCT") {
            holder.title.text = subscriptionItem.metadata?.title
            holder.bindDescription(R.string.get_unlimited_access)
        } else {
            ViewUtil.showHtmlText(holder.title, sub.title)
            holder.bindDescription(sub.description)
        }

        holder.bindTrial(sub, isPurchased)

        // A null channels value becomes an empty list, so Item always receives a list.
        val channels = sub.channels?.toList() ?: emptyList()
        val item = Item(channels, sub.planType, sub.price, sub.annualPrice, isPurchased)
        listener.onBindPrice(item, holder.price, holder.duration)
        listener.onBindBundleContent(holder.bundleContent, item)
        // The click listener is set again on every bind, so a recycled holder never keeps an old
        // subscription. Taps on purchased rows do nothing.
        holder.root.setOnClickListener {
            if (!isPurchased)
                listener.onSubscriptionPurchaseClick(sub)
        }
    }

    override fun getItemCount() = subscriptions.size

    interface Listener {
        fun onBindPrice(item: Item, price: TextView, duration: TextView)
        fun onSubscriptionPurchaseClick(subscription: Subscription)
        fun onBindBundleContent(bundleContent: TextView, item: Item)
    }
}

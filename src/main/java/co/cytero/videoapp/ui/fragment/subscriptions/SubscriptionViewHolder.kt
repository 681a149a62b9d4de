/*
 * Holds the views of one subscription row and binds its description and trial label, setting each
 * view GONE when it has nothing to show.
 */
package co.cytero.videoapp.ui.fragment.subscriptions

import android.view.View
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView

import co.cytero.core.api.model.Subscription
import co.cytero.videoapp.R
import co.cytero.videoapp.ui.util.ViewUtil

class SubscriptionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    val root: View = itemView.findViewById(R.id.subscription_root)
    val title: TextView = itemView.findViewById(R.id.title)
    val description: TextView = itemView.findViewById(R.id.description)
    val bundleContent: TextView = itemView.findViewById(R.id.bundle_content)
    val price: TextView = itemView.findViewById(R.id.price)
    val duration: TextView = itemView.findViewById(R.id.duration)
    val trial: TextView = itemView.findViewById(R.id.trial)

    /**
     * A null text hides the description; any other text is shown as HTML through ViewUtil.
     */
    fun bindDescription(text: String?) {
        if (null == text) {
            this.description.visibility = View.GONE
        } else {
            this.description.visibility = View.VISIBLE
            ViewUtil.showHtmlText(this.description, text)
        }
    }

    /**
     * Always sets the view VISIBLE, which undoes a GONE left by an earlier null bind of a recycled
     * holder.
     */
    fun bindDescription(@StringRes res: Int) {
        description.visibility = View.VISIBLE
        description.setText(res)
    }

    fun bindTrial(sub: Subscription, isPurchased: Boolean) {
        val resources = itemView.resources
        val trialDurationDays = sub.trialDuration
        // For example, trialDuration 7 on an unpurchased plan shows trial_format filled with 7. A
        // duration of 0, or any purchased plan, hides the label.
        if (trialDurationDays > 0 && !isPurchased) {
            trial.text = " ${resources.getString(R.string.trial_format, trialDurationDays)} "
            // Asks for a new layout pass because the label's text width has just changed.
            trial.requestLayout()
            trial.visibility = View.VISIBLE
        } else {
            trial.visibility = View.GONE
        }
    }
}

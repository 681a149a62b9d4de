/*
 * Supplies the context-menu row for every TitledItem. The delegate is picked through
 * isMatchingType, binds the title, the icon and a click listener onto the row's TextView, and
 * clears the listener when the row is recycled.
 */
package co.cytero.videoapp.ui.viewmodel.contextmenu.viewmodels.adapters

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.cytero.common.patterns.DelegateAdapter
import co.cytero.videoapp.R
import co.cytero.videoapp.ui.viewmodel.contextmenu.ContextItem
import co.cytero.videoapp.ui.viewmodel.contextmenu.TitledItem

/** A row with the item's icon and title; a click hands the item to [onItemClicked]. */
class TitledDelegateAdapter(
    private val onItemClicked: (ContextItem) -> Unit
) : DelegateAdapter.BaseDelegateAdapter<ContextItem>() {

    override val layoutRes = R.layout.item_context_titled

    override fun isMatchingType(item: Any?) = item is TitledItem

    override fun createViewHolder(view: View) = object : RecyclerView.ViewHolder(view) {}

    override fun onBind(model: ContextItem, viewHolder: RecyclerView.ViewHolder) {
        // The cast holds because this delegate only matches TitledItem, and the row's root view
        // must be a TextView for the next cast to work.
        val item = model as TitledItem
        (viewHolder.itemView as TextView).apply {
            text = item.title
            // The icon goes on the start side only, and the zeros leave the other sides without a
            // drawable.
            setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconId, 0, 0, 0)
            setOnClickListener { onItemClicked(item) }
        }
    }

    override fun onRecycle(viewHolder: RecyclerView.ViewHolder) {
        // Dropping the listener keeps a recycled row from sending the old item on a click.
        viewHolder.itemView.setOnClickListener(null)
    }
}

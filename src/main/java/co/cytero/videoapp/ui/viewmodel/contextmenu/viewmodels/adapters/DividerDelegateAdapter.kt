/*
 * Supplies the context-menu row for DividerItem: isMatchingType claims only that item, the row is
 * the item_context_divider layout, and binding and recycling do nothing because the row shows no
 * data.
 */
package co.cytero.videoapp.ui.viewmodel.contextmenu.viewmodels.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import co.cytero.common.patterns.DelegateAdapter
import co.cytero.videoapp.R
import co.cytero.videoapp.ui.viewmodel.contextmenu.ContextItem
import co.cytero.videoapp.ui.viewmodel.contextmenu.DividerItem

/** A thin line for [DividerItem]; nothing to bind. */
class DividerDelegateAdapter : DelegateAdapter.BaseDelegateAdapter<ContextItem>() {

    override val layoutRes = R.layout.item_context_divider

    override fun isMatchingType(item: Any?) = item is DividerItem

    /**
     * A plain holder is enough here, since no child views are looked up.
     */
    override fun createViewHolder(view: View) = object : RecyclerView.ViewHolder(view) {}

    override fun onBind(model: ContextItem, viewHolder: RecyclerView.ViewHolder) = Unit

    override fun onRecycle(viewHolder: RecyclerView.ViewHolder) = Unit
}

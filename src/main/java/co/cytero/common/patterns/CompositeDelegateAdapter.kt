package co.cytero.common.patterns

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Adapter order matters. The first adapter whose isMatchingType accepts an item handles it, and
 * that adapter's index is the view type.
 */
class CompositeDelegateAdapter<M>(private vararg val adapters: DelegateAdapter<M>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<M> = emptyList()

    // The view type is the index of the first adapter that accepts the item.
    override fun getItemViewType(position: Int): Int {
        val index = adapters.indexOfFirst { it.isMatchingType(items[position]) }
        // An item that no adapter accepts fails immediately instead of being bound by the wrong
        // delegate.
        if (index == -1) throw IllegalStateException("No matching adapter were found for ${items[position]}")
        return index
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return adapters[viewType].onCreate(parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The adapter is found again from the current item instead of reading the holder's stored
        // view type.
        val itemViewType = getItemViewType(position)
        adapters[itemViewType].onBind(items[position], holder)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        // A recycled holder may have no adapter position any more, so its stored view type is used.
        val itemViewType = holder.itemViewType
        adapters[itemViewType].onRecycle(holder)
    }

    fun setItems(items: List<M>) {
        this.items = items
        notifyDataSetChanged()
    }

    fun addItem(item: M?) {
        // Builds a new list, so a list passed to setItems is never mutated.
        items = items + item!!
        notifyItemInserted(items.size - 1)
    }

    fun addItem(position: Int, item: M) {
        // Position must be in 0..size, otherwise add throws IndexOutOfBoundsException before any
        // notification is sent.
        items = items.toMutableList().apply { add(position, item) }
        notifyItemInserted(position)
    }
}

/*
 * Binds any item type to one TextView row. The screen supplies the title, lock test, click and
 * optional long-click as lambdas. Setting items redraws every row. Binding the last row calls
 * onLastShown, which screens use to load more items.
 */
package co.cytero.videoapp.ui.fragment.channels

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.cytero.extenstions.inflate
import co.cytero.videoapp.R

/** One line of text per item; a locked item shows a lock at its end. */
class RowsAdapter<T>(
    private val title: (T) -> String?,
    private val onClick: (T) -> Unit,
    private val onLongClick: ((T) -> Unit)? = null,
    private val isLocked: (T) -> Boolean = { false },
    private val onLastShown: () -> Unit = {}
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var items: List<T> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(parent.inflate(R.layout.item_phone_row)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder.itemView as TextView).apply {
            text = title(item)
            // A 0 end drawable means none, so an unlocked recycled row drops a lock left from an
            // earlier item.
            setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (isLocked(item)) android.R.drawable.ic_lock_lock else 0, 0)
            setOnClickListener { onClick(item) }
            // Null clears a long-click listener left on a recycled row.
            setOnLongClickListener(onLongClick?.let { View.OnLongClickListener { _ -> it(item); true } })
        }
        // Runs on every bind of the last position, so scrolling back to it calls onLastShown
        // again.
        if (position == items.size - 1) onLastShown()
    }
}

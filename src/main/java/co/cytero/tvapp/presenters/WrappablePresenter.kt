package co.cytero.tvapp.presenters

import android.view.ViewGroup
import androidx.leanback.widget.Presenter
import androidx.recyclerview.widget.RecyclerView

/**
 * A leanback presenter that works with a RecyclerView holder: the leanback holder wraps the real
 * holder's item view and carries the real holder along.
 */
abstract class WrappablePresenter<VH : RecyclerView.ViewHolder, T> : Presenter() {

    abstract fun onCreateRealViewHolder(parent: ViewGroup): VH

    abstract fun onBindViewHolder(viewHolder: VH, item: T)

    abstract fun onUnbindViewHolder(vh: VH)

    private class Wrapper<VH : RecyclerView.ViewHolder>(val real: VH) : ViewHolder(real.itemView)

    final override fun onCreateViewHolder(parent: ViewGroup): ViewHolder =
        Wrapper(onCreateRealViewHolder(parent))

    @Suppress("UNCHECKED_CAST")
    final override fun onBindViewHolder(viewHolder: ViewHolder, item: Any) =
        onBindViewHolder((viewHolder as Wrapper<VH>).real, item as T)

    @Suppress("UNCHECKED_CAST")
    final override fun onUnbindViewHolder(viewHolder: ViewHolder) =
        onUnbindViewHolder((viewHolder as Wrapper<VH>).real)
}

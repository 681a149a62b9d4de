/*
 * Defines the delegate contract that a composite RecyclerView adapter picks from per item: a
 * delegate says whether it accepts an item, creates a holder, binds a model and cleans up on
 * recycle. BaseDelegateAdapter fixes holder creation to inflating layoutRes and passing the view
 * to createViewHolder. BaseListItemDelegateAdapter casts the generic model and holder to narrower
 * types and forwards binding and recycling to the holder's bind and unbind.
 */
package co.cytero.common.patterns

import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import co.cytero.extenstions.inflate
import co.cytero.tvapp.ui.widgets.viewholders.BaseViewHolder

interface DelegateAdapter<M> {
    /**
     * Takes Any? so items can be tested before a delegate is chosen; the composite adapter uses
     * the index of the first delegate returning true as the view type.
     */
    fun isMatchingType(item: Any?): Boolean
    fun onBind(model: M, viewHolder: RecyclerView.ViewHolder)
    fun onCreate(parent: ViewGroup): RecyclerView.ViewHolder
    fun onRecycle(viewHolder: RecyclerView.ViewHolder)

    abstract class BaseDelegateAdapter<M> : DelegateAdapter<M> {
        @get:LayoutRes
        protected abstract val layoutRes: Int

        // Final, so subclasses supply only layoutRes and createViewHolder.
        final override fun onCreate(parent: ViewGroup): RecyclerView.ViewHolder {
            val view = parent.inflate(layoutRes)
            return createViewHolder(view)
        }

        protected abstract fun createViewHolder(view: View): RecyclerView.ViewHolder
    }

    abstract class BaseListItemDelegateAdapter<T : M, M : Any,
            VH : BaseViewHolder<in T>> : BaseDelegateAdapter<M>() {

        final override fun onBind(
            model: M,
            viewHolder: RecyclerView.ViewHolder
        ) {
            // T is erased at runtime, so the model cast is unchecked here; it relies on
            // isMatchingType accepting only T items and on this delegate having created the
            // holder.
            onBind(model as T, viewHolder as VH)
        }

        final override fun onRecycle(viewHolder: RecyclerView.ViewHolder) {
            onRecycle(viewHolder as VH)
        }

        /**
         * Overrides can add per-item work; calling super keeps the holder's own bind.
         */
        open fun onBind(model: T, viewHolder: VH) {
            viewHolder.bind(model)
        }

        open fun onRecycle(viewHolder: VH) {
            viewHolder.unbind()
        }
    }
}

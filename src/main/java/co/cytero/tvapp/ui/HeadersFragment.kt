/*
 * Overrides the setter that receives the header-selected listener and wraps the given listener.
 * Registered interceptors run first on each selection, and the original listener runs after them.
 */
package co.cytero.tvapp.ui

import androidx.leanback.app.HeadersSupportFragment
import androidx.leanback.widget.Row
import androidx.leanback.widget.RowHeaderPresenter

/** The browse headers; lets others watch each header selection before the browse fragment does. */
class HeadersFragment : HeadersSupportFragment() {

    interface OnInterceptHeaderViewSelection {
        fun onInterceptHeaderViewSelection(viewHolder: RowHeaderPresenter.ViewHolder, row: Row)
    }

    private val interceptors = mutableListOf<OnInterceptHeaderViewSelection>()

    fun addOnInterceptHeaderViewSelection(listener: OnInterceptHeaderViewSelection) {
        interceptors += listener
    }

    fun removeOnInterceptHeaderViewSelection(listener: OnInterceptHeaderViewSelection) {
        interceptors -= listener
    }

    override fun setOnHeaderViewSelectedListener(listener: OnHeaderViewSelectedListener?) {
        super.setOnHeaderViewSelectedListener { viewHolder, row ->
            if (viewHolder != null && row != null) {
                // The loop iterates over a copy, so an interceptor may add or remove interceptors
                // during the call. A null holder or row skips the interceptors but still reaches
                // the listener.
                interceptors.toList().forEach { it.onInterceptHeaderViewSelection(viewHolder, row) }
            }
            listener?.onHeaderSelected(viewHolder, row)
        }
    }
}

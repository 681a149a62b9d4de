package co.cytero.tvapp.ui.widgets.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** A RecyclerView holder that binds one model and forgets it on unbind. */
abstract class BaseViewHolder<in T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(model: T)

    open fun unbind() = Unit
}

package co.cytero.core.data.platform

import android.content.Context
import androidx.annotation.StringRes

interface StringResources {
    fun getString(@StringRes id: Int): String
    fun getString(@StringRes id: Int, vararg args: Any): String

    class Impl(private val context: Context) : StringResources {
        override fun getString(id: Int): String = context.getString(id)
        override fun getString(id: Int, vararg args: Any): String = context.getString(id, *args)
    }
}

/*
 * Shows short toasts. The resource and fragment overloads do nothing without a context, and every
 * overload ends in the Context-and-String form.
 */
package co.cytero.videoapp.ui.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment

/** Short messages to the user. */
object AlertHelper {

    fun toast(context: Context?, @StringRes resId: Int) {
        context?.let { toast(it, it.getString(resId)) }
    }

    fun toast(fragment: Fragment, message: String) {
        fragment.context?.let { toast(it, message) }
    }

    fun toast(context: Context, message: String) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
    }
}

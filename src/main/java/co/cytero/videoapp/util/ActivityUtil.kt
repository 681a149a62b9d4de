/*
 * Hides the soft keyboard for the view's window, and does nothing when the activity is null or
 * returns no input method manager.
 */
package co.cytero.videoapp.util

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object ActivityUtil {

    fun hideSoftKeyboard(activity: Activity?, view: View) {
        (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(view.windowToken, 0)
    }
}

/*
 * Gives the app-wide default SharedPreferences, taken from the application instance so callers
 * need no Context.
 */
package co.cytero.common.utils

import android.content.SharedPreferences
import android.preference.PreferenceManager
import co.cytero.videoapp.CyteroApplication

object Prefs {

    @JvmStatic
    fun defaultPrefs(): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(CyteroApplication.getInstance())
}

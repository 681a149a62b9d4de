package co.cytero.core.data

import android.content.Context
import co.cytero.videoapp.R
import io.reactivex.Observable

/** Which optional features this build offers. */
interface PermissionsProvider {
    fun isWatchLaterEnabled(): Observable<Boolean>

    class Impl(private val context: Context) : PermissionsProvider {
        override fun isWatchLaterEnabled(): Observable<Boolean> =
            Observable.fromCallable { context.resources.getBoolean(R.bool.watch_later_enabled) }
    }
}

package co.cytero.videoapp.remote.config

import android.content.Context
import co.cytero.videoapp.R
import io.reactivex.Single

/**
 * Remote settings. No config service is reached: the values are the defaults the app ships
 * (resources remote_config_*).
 */
interface IRemoteConfig {

    val data: Settings

    fun fetchAndActivateSettings(): Single<Settings>

    class Impl(context: Context) : IRemoteConfig {

        override val data = Settings(
            context.getString(R.string.remote_config_privacy_url),
            context.getString(R.string.remote_config_terms_url)
        )

        override fun fetchAndActivateSettings(): Single<Settings> = Single.just(data)
    }
}

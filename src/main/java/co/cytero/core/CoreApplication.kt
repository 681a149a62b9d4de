/*
 * Application base that exposes the build configuration as a static, reassignable config, starting
 * from BuildConfig.CONFIG.
 */
package co.cytero.core

import android.app.Application
import co.cytero.ApplicationConfig
import co.cytero.app.BuildConfig

open class CoreApplication : Application() {

    companion object {
        @JvmStatic
        var config: ApplicationConfig = BuildConfig.CONFIG
    }
}

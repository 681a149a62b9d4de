/*
 * Creates the app's AppComponent when the process starts and keeps the application object in a
 * static field, so code without a Context can reach it through getInstance().
 */
package co.cytero.videoapp

import co.cytero.core.CoreApplication

class CyteroApplication : CoreApplication() {

    lateinit var appComponent: AppComponent
        private set

    override fun onCreate() {
        super.onCreate()
        instance = this
        appComponent = AppComponent(this)
    }

    companion object {
        private lateinit var instance: CyteroApplication

        @JvmStatic
        fun getInstance(): CyteroApplication = instance
    }
}

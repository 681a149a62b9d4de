/*
 * Exposes app identity, device form factor and playback switches through one interface, and Impl
 * fills them from CoreApplication.config and the given Context. Identity, domain, tablet and TV
 * values are captured once when Impl is constructed.
 */
package co.cytero.videoapp.util

import android.content.Context
import android.content.res.Configuration.UI_MODE_TYPE_TELEVISION

import co.cytero.core.CoreApplication
import co.cytero.extenstions.uiModeManager
import co.cytero.videoapp.R

//region ApplicationSettings interface
interface ApplicationSettings {
    val appId: String
    val versionName: String
    val isTablet: Boolean
    val isTV: Boolean
    val appWebDomain: String

    val playbackV2: Boolean
    val playbackV2ForLiveEvents: Boolean

    class Impl(context: Context) : ApplicationSettings {

        override val appId = CoreApplication.config.applicationId

        override val versionName = CoreApplication.config.versionName

        override val isTablet = context.resources.getBoolean(R.bool.is_tablet)

        //currentModeType is UI_MODE_TYPE_TELEVISION for android TV while returns UI_MODE_TYPE_NORMAL for phone and tablet
        override val isTV = context.uiModeManager.currentModeType == UI_MODE_TYPE_TELEVISION

        override val appWebDomain = CoreApplication.config.baseDomain

        /**
         * This is a getter rather than a stored value, so each read sees the current config
         * settings instead of a snapshot taken at construction.
         */
        override val playbackV2: Boolean
            get() = CoreApplication.config.settings.playbackV2

        override val playbackV2ForLiveEvents: Boolean
            get() = CoreApplication.config.settings.playbackV2LiveEvents
    }
}
//endregion

/*
 * Fills ad URL templates by swapping bracketed tokens for device, app, session and screen values.
 * process builds a fresh default map on every call, merges the caller's values over it, and
 * substitutes each entry in turn. The defaults come from ApplicationSettings, ScreenSizeProvider,
 * TimeProvider, Build, the WebView user agent and the Session singleton. Tokens with no entry,
 * such as video fields the caller did not pass, stay in the URL unchanged.
 */
package tv.powr.core.data.playback.url

import android.os.Build
import android.webkit.WebSettings

import co.cytero.core.api.model.util.URLUtils
import co.cytero.core.data.platform.ScreenSizeProvider
import co.cytero.core.data.platform.TimeProvider
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.data.Session
import co.cytero.videoapp.util.ApplicationSettings

internal class AdsUrlPlaceholdersProcessor(
    private val appSettings: ApplicationSettings,
    private val screenSizeProvider: ScreenSizeProvider,
    private val timeProvider: TimeProvider
) : UrlPlaceholdersProcessor {

    /**
     * On `+`, a key in additionalPlaceholders wins over the default. Each value is URL-encoded as
     * a query parameter value and replaces every occurrence of its token.
     */
    override fun process(url: String, additionalPlaceholders: Map<UrlPlaceholder, String>): String {
        var processedUrl = url
        (placeholders() + additionalPlaceholders).forEach { (placeholder, value) ->
            processedUrl = processedUrl.replace(placeholder.value, URLUtils.encodeURLParameterValue(value))
        }
        return processedUrl
    }

    private fun placeholders(): Map<UrlPlaceholder, String> {
        val (width, height) = screenSizeProvider.provideSize()
        // When client info or its IP is absent, the [IP] token is replaced by an empty string
        // rather than being left in place.
        val clientIp = Session.getInstance().clientInfo?.ip ?: ""
        // The device group is TV whenever isTV holds, otherwise TAB on tablets and PHN elsewhere,
        // so a TV that is also flagged as a tablet still reports TV. CacheBuster takes the current
        // timestamp, so its value changes over time.
        return mapOf<UrlPlaceholder, String>(
            Pair(UrlPlaceholder.ApplicationId, appSettings.appId),
            Pair(UrlPlaceholder.ApplicationVersion, appSettings.versionName),
            Pair(UrlPlaceholder.DeviceMake, Build.BRAND),
            Pair(UrlPlaceholder.DeviceModel, Build.MODEL),
            Pair(
                UrlPlaceholder.NielsenDeviceGroup,
                if (appSettings.isTV) "TV" else if (appSettings.isTablet) "TAB" else "PHN"
            ),
            Pair(
                UrlPlaceholder.UserAgent,
                WebSettings.getDefaultUserAgent(CyteroApplication.getInstance())
            ),
            Pair(UrlPlaceholder.WebAppUrl, appSettings.appWebDomain),
            Pair(UrlPlaceholder.PlayerHeight, height.toString()),
            Pair(UrlPlaceholder.PlayerWidth, width.toString()),
            Pair(UrlPlaceholder.CacheBuster, timeProvider.timestamp.toString()),
            Pair(UrlPlaceholder.DeviceId, Session.getInstance().gaid),
            Pair(UrlPlaceholder.IpAddress, clientIp),
            Pair(
                UrlPlaceholder.LimitAdTracking,
                if (Session.getInstance().isLimitAdTracking) "1" else "0"
            )
        )
    }
}

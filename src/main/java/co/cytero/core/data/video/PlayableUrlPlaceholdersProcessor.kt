/*
 * Fills bracketed placeholder tokens in a playback URL with device, session and time values.
 * process reads these values again on every call, from the build info, the application's default
 * user agent and the Session singleton, then applies exact, case-sensitive replacements one after
 * another. Any thrown error is logged and becomes a null result, which callers must treat as
 * failure.
 */
package co.cytero.core.data.video

import android.os.Build
import android.webkit.WebSettings
import co.cytero.core.api.model.util.URLUtils
import co.cytero.core.data.entity.EpgChannelId
import co.cytero.core.data.entity.PlayableId
import co.cytero.core.util.DPLog
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.data.Session

@Deprecated(message = "Replace with UrlPlaceholdersProcessor")
interface PlayableUrlPlaceholdersProcessor {
    fun process(url: String, playableId: PlayableId): String?

    @Deprecated("Replace with UrlPlaceholdersProcessor")
    class Impl : PlayableUrlPlaceholdersProcessor {
        // Each token is replaced at every occurrence, and a token that is absent leaves the url
        // unchanged, so a url with no placeholders comes back as it was.
        override fun process(url: String, playableId: PlayableId): String? = try {
            val userAgent = WebSettings.getDefaultUserAgent(CyteroApplication.getInstance()) ?: ""
            val model = URLUtils.encodeURLParameterValue(Build.MODEL)
            val make = URLUtils.encodeURLParameterValue(Build.BRAND)
            val version = URLUtils.encodeURLParameterValue(Build.VERSION.RELEASE)
            // Unlike the device fields and the user agent, id, cb, lat and ip are inserted without
            // URL encoding.
            val id: String = Session.getInstance().gaid
            // Milliseconds since the epoch, so two calls in the same millisecond put the same
            // value in [CB].
            val cb = System.currentTimeMillis().toString()
            val lat = if (Session.getInstance().isLimitAdTracking) "1" else "0"
            // With no client info or no ip, [IP] is replaced by an empty string rather than kept.
            val ip = Session.getInstance().clientInfo?.ip ?: ""
            url
                .replace("[DEVICE_MODEL]", model, ignoreCase = false)
                .replace("[DEVICE_MAKE]", make, ignoreCase = false)
                .replace("[DEVICE_VERSION]", version, ignoreCase = false)
                .replace("[DEVICE_ID]", id, ignoreCase = false)
                .replace("[CB]", cb, ignoreCase = false)
                .replace("[LAT]", lat, ignoreCase = false)
                .replace("[IP]", ip, ignoreCase = false)
                .replace("[UA]", URLUtils.encodeURLParameterValue(userAgent), ignoreCase = false)
                .let {
                    // [CID] is filled only for an EpgChannelId, and for any other PlayableId the
                    // token stays in the url.
                    when (playableId) {
                        is EpgChannelId -> it.replace("[CID]", URLUtils.encodeURLParameterValue(playableId.id), ignoreCase = false)
                        else            -> it
                    }
                }
        } catch (th: Throwable) {
            DPLog.e(th, "Can't process video url")
            null
        }
    }
}

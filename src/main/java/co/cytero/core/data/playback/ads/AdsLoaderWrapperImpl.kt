package co.cytero.core.data.playback.ads

import android.content.Context
import co.cytero.core.data.playback.ads.events.AdErrorSource
import co.cytero.core.data.playback.ads.events.AdEventSource
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.ads.AdsLoader

class AdsLoaderWrapperImpl(context: Context,
                           adEventSource: AdEventSource,
                           adErrorSource: AdErrorSource) : AdsLoaderWrapper {
    /**
     * Both casts throw ClassCastException at construction if a source does not implement the
     * matching IMA listener interface.
     */
    override val adsLoader: AdsLoader = ImaAdsLoader.Builder(context)
        .setAdEventListener(adEventSource as AdEvent.AdEventListener)
        .setAdErrorListener(adErrorSource as AdErrorEvent.AdErrorListener)
        .setDebugModeEnabled(false)
        .build()
}

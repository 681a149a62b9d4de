/*
 * Builds an IMA ads loader for ExoPlayer that reports ad events and ad errors to the given
 * listeners, with IMA debug mode turned off.
 */
package co.cytero.core.data.playback.ads

import android.content.Context
import co.cytero.core.data.playback.ads.events.AdErrorSource
import co.cytero.core.data.playback.ads.events.AdEventSource
import com.google.android.exoplayer2.ext.ima.ImaAdsLoader
import com.google.android.exoplayer2.source.ads.AdsLoader

class AdsLoaderWrapperImpl(context: Context,
                           adEventSource: AdEventSource,
                           adErrorSource: AdErrorSource) : AdsLoaderWrapper {
    /**
     * Built once when the object is constructed, so every read returns the same loader.
     */
    override val adsLoader: AdsLoader = ImaAdsLoader.Builder(context)
        .setAdEventListener(adEventSource)
        .setAdErrorListener(adErrorSource)
        .setDebugModeEnabled(false)
        .build()
}

package co.cytero.core.data.playback.ads

import com.google.android.exoplayer2.source.ads.AdsLoader

/** Holds the app's one ads loader, which reports to the app's ad event and error sources. */
interface AdsLoaderWrapper {
    val adsLoader: AdsLoader
}

package co.cytero.core.data.playback.ads

import com.google.android.exoplayer2.source.ads.AdsLoader

/** Lets the shared player show its ads in the player view of the screen shown now. */
interface BindableAdViewProviderWrapper {
    fun bind(adViewProvider: AdsLoader.AdViewProvider)
    fun unbind()
    fun adViewProvider(): AdsLoader.AdViewProvider?
}

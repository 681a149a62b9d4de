/*
 * Holds one AdViewProvider between bind and unbind; before any bind, or after unbind,
 * adViewProvider() returns null.
 */
package co.cytero.core.data.playback.ads

import com.google.android.exoplayer2.source.ads.AdsLoader.AdViewProvider

class BindableAdViewProviderWrapperImpl : BindableAdViewProviderWrapper {

    private var adViewProvider: AdViewProvider? = null

    override fun bind(adViewProvider: AdViewProvider) {
        this.adViewProvider = adViewProvider
    }

    override fun unbind() {
        adViewProvider = null
    }

    override fun adViewProvider(): AdViewProvider? = adViewProvider
}

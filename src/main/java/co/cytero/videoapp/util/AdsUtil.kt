package co.cytero.videoapp.util

import co.cytero.core.api.model.ImaVideoGroup
import co.cytero.core.api.model.ImaVideoItem
import co.cytero.core.data.platform.ScreenSizeProvider
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.ads.IAdsSurfaceConnector
import tv.powr.core.data.playback.url.AdsUrlPlaceholdersProcessor
import tv.powr.core.data.playback.url.UrlPlaceholder

object AdsUtil {
    /**
     * Fills the ad url's [TOKEN] placeholders as the newer player does, with the ads surface as
     * the player size and the video's title.
     */
    fun replacePlaceHolders(url: String, videoItem: ImaVideoItem, surfaceConnector: IAdsSurfaceConnector, videoGroup: ImaVideoGroup): String {
        val component = CyteroApplication.getInstance().appComponent
        val surfaceSize = object : ScreenSizeProvider {
            override fun provideSize() = surfaceConnector.getSurfaceWidth() to surfaceConnector.getSurfaceHeight()
        }
        return AdsUrlPlaceholdersProcessor(component.applicationSettings, surfaceSize, component.timeProvider)
            .process(url, mapOf(UrlPlaceholder.VideoTitle to (videoItem.itemsTitle ?: "")))
    }
}

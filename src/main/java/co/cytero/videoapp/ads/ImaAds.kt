/*
 * Each init builds an IMA display container in the given view group and an ads request for either
 * the tag url or the inline response, with content progress read from the connector. When the
 * loader answers, its AdsManager is kept and initialised, then started on LOADED, and its pause
 * and resume events become AdsState changes. clear() destroys the manager and drops the loader, so
 * a later answer from that loader is discarded. contentCompleted records whether content has
 * ended, and that decides whether ALL_ADS_COMPLETED ends the item.
 */
package co.cytero.videoapp.ads

import android.view.ViewGroup
import co.cytero.core.util.DPLog
import co.cytero.videoapp.ads.presenters.AdsInfo
import co.cytero.videoapp.util.LogTags
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import com.google.ads.interactivemedia.v3.api.AdEvent
import com.google.ads.interactivemedia.v3.api.AdsLoader
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate

/**
 * Plays the ads of one video through the IMA SDK and reports its progress to the AdsManager as
 * AdsState changes.
 */
class ImaAds(private val adsManager: AdsManager) : AdEvent.AdEventListener, AdErrorEvent.AdErrorListener {

    private var adsLoader: AdsLoader? = null
    private var imaManager: com.google.ads.interactivemedia.v3.api.AdsManager? = null
    private var contentCompleted = false

    fun init(adsInfo: AdsInfo, connector: IAdsPlayerConnector, container: ViewGroup) {
        // A playlist ad item has no content, so its ads end as after content and the playlist goes on.
        contentCompleted = adsInfo.type == AdsInfo.Type.PlaylistItem
        val sdk = ImaSdkFactory.getInstance()
        val displayContainer = sdk.createAdDisplayContainer()
        displayContainer.adContainer = container
        val request = sdk.createAdsRequest()
        request.adTagUrl = adsInfo.adTagUrl
        request.adsResponse = adsInfo.adsResponse
        // IMA reads this provider to follow content progress against the ad cue points, and both
        // values come straight from the player.
        request.contentProgressProvider = ContentProgressProvider {
            VideoProgressUpdate(connector.currentPosition, connector.duration)
        }
        val loader = sdk.createAdsLoader(container.context, displayContainer)
        adsLoader = loader
        loader.addAdErrorListener(this)
        loader.addAdsLoadedListener { event ->
            // A loader dropped by clear() may still answer; its ads are thrown away.
            if (adsLoader !== loader) {
                event.adsManager.destroy()
            } else {
                imaManager = event.adsManager
                event.adsManager.addAdEventListener(this)
                event.adsManager.init()
            }
        }
        loader.requestAds(request)
    }

    override fun onAdEvent(event: AdEvent) {
        DPLog.dt(LogTags.ADS, "Ad event: %s", event.type)
        when (event.type) {
            AdEvent.AdEventType.LOADED -> imaManager?.start()
            AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED -> adsManager.changeState(AdsState.CONTENT_PAUSE_REQUESTED)
            AdEvent.AdEventType.CONTENT_RESUME_REQUESTED -> adsManager.changeState(AdsState.CONTENT_RESUME_REQUESTED)
            AdEvent.AdEventType.ALL_ADS_COMPLETED -> {
                // The flag is read before clear(), because clear() resets it to false.
                val afterContent = contentCompleted
                clear()
                // If content has not ended yet, no state is reported, since the content player is
                // left as the resume event set it.
                if (afterContent) adsManager.changeState(AdsState.CONTENT_AND_ADS_COMPLETED)
            }
            else -> {}
        }
    }

    override fun onAdError(event: AdErrorEvent) {
        DPLog.et(LogTags.ADS, "Ad error: %s", event.error.message)
        clear()
        // Content goes on without ads.
        adsManager.changeState(AdsState.CONTENT_RESUME_REQUESTED)
    }

    fun pause() {
        imaManager?.pause()
    }

    fun resume() {
        imaManager?.resume()
    }

    fun forceStop() {
        clear()
    }

    /** True when no post-roll is pending; otherwise the post-roll starts now. */
    fun onVideoCompleted(): Boolean {
        val manager = imaManager ?: return true
        // In IMA a cue point of -1 marks a post-roll; without one, the video can simply end.
        if (!manager.adCuePoints.contains(-1f)) return true
        contentCompleted = true
        // This tells IMA the content has ended so it plays the post-roll, and the
        // ALL_ADS_COMPLETED that follows reports CONTENT_AND_ADS_COMPLETED.
        adsLoader?.contentComplete()
        return false
    }

    fun clear() {
        // The manager is destroyed before its reference is dropped, which stops the current ads;
        // when there is no manager, this step is skipped.
        imaManager?.destroy()
        imaManager = null
        adsLoader = null
        contentCompleted = false
    }
}

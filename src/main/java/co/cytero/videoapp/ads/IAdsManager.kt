/*
 * Declares the contract for an ads manager: setting the base and per-group ads configuration,
 * building ad info for a video, reacting to UI events, video preparation, video completion,
 * playlist items and activity pause and resume, and exposing ads state changes as an Observable.
 * Results reach the caller through completion callbacks rather than return values.
 */
package co.cytero.videoapp.ads

import android.view.View
import android.view.ViewGroup

import co.cytero.core.api.model.AdsConfig
import co.cytero.core.api.model.AdsItem
import co.cytero.core.api.model.ImaVideoGroup
import co.cytero.core.api.model.ImaVideoItem
import co.cytero.core.api.model.VideoItem
import co.cytero.videoapp.ads.presenters.AdsInfo

import io.reactivex.Observable

interface IAdsManager {

    fun setBaseConfig(adsConfig: AdsConfig?)

    fun setVideosGroupAdsConfig(adsConfig: AdsConfig?, ignoreDefaultAdsConfig: Boolean)

    /**
     * The result arrives through the completion callback and may be null; forcedAdsItem defaults
     * to null when the caller passes no item.
     */
    fun generateAdsInfo(
            videoItem: ImaVideoItem,
            videoGroup: ImaVideoGroup,
            surfaceConnector: IAdsSurfaceConnector,
            forcedAdsItem: AdsItem? = null,
            completion: (AdsInfo?) -> Unit)

    fun onUiEvent(uiEvent: UIEvent)

    fun onVideoCompleted(): Boolean

    fun onVideoPrepared(
            video: VideoItem,
            videoGroup: ImaVideoGroup,
            playerConnector: IAdsPlayerConnector,
            container: ViewGroup,
            completion: (Boolean) -> Unit)

    /**
     * Called when an ImaVideoItem of a playlist is being prepared for playing.
     */
    fun onPlaylistAdsItem(
            imaVideoItem: ImaVideoItem,
            videoGroup: ImaVideoGroup,
            playerConnector: IAdsPlayerConnector,
            relatedView: View,
            imaAdsContainer: ViewGroup,
            completion: (Boolean) -> Unit)

    fun onAdsStateChanged(): Observable<AdsState>

    fun onActivityPause()

    fun onActivityResume()
}

/*
 * Decides per video whether an ad is requested and builds its ad info through a VMAP or VAST
 * presenter. The result goes to one reused ImaAds instance that plays it in the given container. A
 * base config and an optional group config, which can override or suppress the base one, select
 * the active settings, and a frequency list with counters picks which videos get ads. Ad state is
 * published through a BehaviorSubject, and any UI event cancels the pending request, force-stops
 * IMA and resets state. Callers get answers through completion callbacks on the main thread, with
 * null or false meaning no ad.
 */
package co.cytero.videoapp.ads

import android.view.View
import android.view.ViewGroup
import co.cytero.core.api.model.AdsConfig
import co.cytero.core.api.model.AdsItem
import co.cytero.core.api.model.ImaVideoGroup
import co.cytero.core.api.model.ImaVideoItem
import co.cytero.core.api.model.VideoItem
import co.cytero.core.util.DPLog
import co.cytero.videoapp.ads.presenters.AdsInfo
import co.cytero.videoapp.ads.presenters.AdsPresenter
import co.cytero.videoapp.ads.presenters.VastAdsPresenter
import co.cytero.videoapp.ads.presenters.VmapAdsPresenter
import co.cytero.videoapp.util.LogTags
import com.gojuno.koptional.None
import com.gojuno.koptional.Optional
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.subjects.BehaviorSubject
import kotlin.properties.Delegates

class AdsManager : IAdsManager {
    companion object {
        private val TAG = LogTags.ADS
    }

    /**
     * All four events get the same handling; emitting FORCE_STOPPED before IDLE lets subscribers
     * see a stop even when the last state was already IDLE, despite distinctUntilChanged.
     */
    override fun onUiEvent(uiEvent: UIEvent) {
        when (uiEvent) {
            UIEvent.VIDEO_CHANGED -> {
                forceStopImaAds()
                changeState(AdsState.FORCE_STOPPED)
                changeState(AdsState.IDLE)
            }
            UIEvent.BACK_PRESSED -> {
                forceStopImaAds()
                changeState(AdsState.FORCE_STOPPED)
                changeState(AdsState.IDLE)
            }
            UIEvent.CHROMECAST_CONNECTED -> {
                forceStopImaAds()
                changeState(AdsState.FORCE_STOPPED)
                changeState(AdsState.IDLE)
            }
            UIEvent.ACTIVITY_DESTROYED -> {
                forceStopImaAds()
                changeState(AdsState.FORCE_STOPPED)
                changeState(AdsState.IDLE)
            }
        }
    }

    var adsConfig: AdsConfig? = null


    /**
     * Position in the active config's frequency list; it wraps around after the last entry.
     */
    private var frequencyIndex = 0

    private var imaAds: ImaAds? = null
    private var mIgnoreDefAdsConfig: Boolean = false
    private var videosGroupAdsConfig: AdsConfig? = null

    /**
     * A BehaviorSubject hands each new subscriber the latest state, if one has been emitted.
     */
    private val mAdsState = BehaviorSubject.create<AdsState>()

    fun changeState(adsState: AdsState) {
        mAdsState.onNext(adsState)
    }

    /**
     * Logging sits before distinctUntilChanged, so repeated states are logged but each subscriber
     * receives consecutive duplicates once.
     */
    override fun onAdsStateChanged(): Observable<AdsState> {
        return mAdsState
                .doOnNext { DPLog.dt(TAG, "onAdsStateChanged: %s", it) }
                .distinctUntilChanged()
    }

    override fun setBaseConfig(adsConfig: AdsConfig?) {
        this.adsConfig = adsConfig
    }

    /**
     * clear restarts frequency counting, so the next eligible video of the new group gets an ad.
     */
    override fun setVideosGroupAdsConfig(adsConfig: AdsConfig?, ignoreDefaultAdsConfig: Boolean) {
        mIgnoreDefAdsConfig = ignoreDefaultAdsConfig
        videosGroupAdsConfig = adsConfig
        clear()
    }

    /**
     * Example: ignore flag set and no group config gives false even when the base config is
     * enabled.
     */
    private fun isAdsRequired(): Boolean {
        return (!mIgnoreDefAdsConfig
                && adsConfig != null
                && adsConfig!!.isEnabled)
                || (videosGroupAdsConfig != null
                && videosGroupAdsConfig!!.isEnabled)
    }

    /**
     * An enabled group config wins over an enabled base config; with no group config and the
     * ignore flag set, no config is used.
     */
    private fun getActiveConfig(): AdsConfig? {
        return when {
            videosGroupAdsConfig == null && mIgnoreDefAdsConfig -> null
            videosGroupAdsConfig != null
                    && videosGroupAdsConfig!!.isEnabled -> videosGroupAdsConfig
            adsConfig != null
                    && adsConfig!!.isEnabled -> adsConfig
            else -> null
        }
    }

    override fun onActivityPause() {
        imaAds?.pause()

    }

    override fun onActivityResume() {
        imaAds?.resume()
    }

    private fun forceStopImaAds() {
        adsInfoDisposable?.dispose()
        imaAds?.forceStop()
    }

    /**
     * Assigning a new subscription disposes the previous one, so only the latest request can call
     * its completion.
     */
    private var adsInfoDisposable: Disposable? by Delegates.observable<Disposable?>(null) { _, old, _ ->
        old?.dispose()
    }

    private var videosAfterAdsCount = 0

    /**
     * When false, the next counted video gets an ad regardless of frequency; clear sets it false.
     */
    private var isCounterStarted = true

    fun clear() {
        DPLog.checkpoint(TAG)

        videosAfterAdsCount = 0
        isCounterStarted = false
        frequencyIndex = 0
    }

    override fun onVideoPrepared(video: VideoItem, videoGroup: ImaVideoGroup, playerConnector: IAdsPlayerConnector, container: ViewGroup, completion: (Boolean) -> Unit) {
        DPLog.dt(LogTags.ADS_MANAGER, "onVideoPrepared")

        generateAdsInfo(video, videoGroup, playerConnector, completion = { info ->
            completion(initAdsInfo(info, playerConnector, container))
        })
    }

    override fun onPlaylistAdsItem(imaVideoItem: ImaVideoItem, videoGroup: ImaVideoGroup, playerConnector: IAdsPlayerConnector, relatedView: View, imaAdsContainer: ViewGroup, completion: (Boolean) -> Unit) {

        DPLog.dt(LogTags.ADS_MANAGER, "onPlaylistAdsItem")

        // Playlist ads are rendered in their own container rather than on the player surface
        val surfaceConnector = object : IAdsSurfaceConnector {
            override fun getSurfaceWidth(): Int = imaAdsContainer.width
            override fun getSurfaceHeight(): Int = imaAdsContainer.height
        }

        // The playlist item's own AdsItem is forced, so the frequency rules are not applied.
        generateAdsInfo(imaVideoItem, videoGroup, surfaceConnector, imaVideoItem.itemsAdsItem, { info ->
            completion(initAdsInfo(info, playerConnector, imaAdsContainer))
        })
    }

    override fun onVideoCompleted(): Boolean {
        // With no ImaAds yet there is nothing to finish, so true is reported.
        return imaAds?.onVideoCompleted() ?: true
    }

    override fun generateAdsInfo(videoItem: ImaVideoItem, videoGroup: ImaVideoGroup,
                                 surfaceConnector: IAdsSurfaceConnector,
                                 forcedAdsItem: AdsItem?,
                                 completion: (AdsInfo?) -> Unit) {
        DPLog.d(LogTags.ADS_MANAGER, "generateVideoAdsInfo")

        //For cases of PlaylistItem ads when no need to check frequency config
        if (forcedAdsItem != null) {
            // This path skips isAdsRequired, the compatibility check and the frequency counters,
            // and marks the info as PlaylistItem before completing.
            adsInfoDisposable = generateAdsInfo(getActiveConfig(), forcedAdsItem,
                    videoItem, videoGroup, surfaceConnector).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer {
                        it.toNullable()?.type = AdsInfo.Type.PlaylistItem
                        completion(it.toNullable())
                    }, Consumer { error ->
                        error.printStackTrace()
                        completion(null)
                    })

            return
        }

        if (!isAdsRequired() || !videoItem.isAdsCompatible) {
            DPLog.it(TAG, "Skipping ads for [%s]", videoItem.itemsTitle)
            completion(null)
            return
        }

        val config = this.getActiveConfig()
        if (config == null) {
            completion(null)
            return
        }

        DPLog.dt(TAG, "Current ads config: %s", getActiveConfig())

        // Worked example with frequency [3] after clear: video 1 gets an ad because counting had
        // not started, and the count becomes 1. Videos 2 and 3 are skipped, raising it to 3. On
        // video 4, 3 equals 3, so it gets an ad, the count resets to 1 and the index wraps to 0.
        // Ads therefore land on videos 1, 4, 7 and so on.
        val frequency = config.frequency[frequencyIndex]
        val needShowAds = frequency != null && frequency == videosAfterAdsCount

        val skipAds = isCounterStarted && !needShowAds

        isCounterStarted = true

        if (!skipAds) {
            videosAfterAdsCount = 1
        } else {
            videosAfterAdsCount++
        }

        if (needShowAds) {
            // The index advances only when an ad was due by frequency, not for the first ad after
            // clear.
            frequencyIndex = (frequencyIndex + 1) % config.frequency.size
            DPLog.dt(TAG, "Frequency index changed: [%s]", frequencyIndex)
        }

        if (!skipAds) {
            adsInfoDisposable = generateAdsInfo(config, config.source, videoItem, videoGroup, surfaceConnector)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer { optional ->
                        completion(optional.toNullable())
                    }, Consumer { error ->
                        error.printStackTrace()
                        completion(null)
                    })
        } else {
            completion(null)
        }
    }

    private fun initAdsInfo(generatedAdsInfo: AdsInfo?, connector: IAdsPlayerConnector, container: ViewGroup): Boolean {
        return if (generatedAdsInfo != null) {
            // An existing ImaAds is cleared and reused; otherwise one is created. LOADING is
            // emitted before init starts loading.
            imaAds?.clear() ?: let { ImaAds(this@AdsManager).also { imaAds = it } }
            changeState(AdsState.LOADING)
            imaAds?.init(generatedAdsInfo, connector, container)
            true
        } else {
            // No ad info: leftover ad state is cleared and false tells the caller to play content.
            imaAds?.clear()
            false
        }
    }

    private fun generateAdsInfo(adsConfig: AdsConfig?, src: AdsItem, videoItem: ImaVideoItem,
                                videoGroupItem: ImaVideoGroup,
                                connector: IAdsSurfaceConnector): Single<Optional<AdsInfo>> {
        // VMAP is checked before VAST; a source that is neither yields None, so the completion
        // gets null.
        val presenter: AdsPresenter? = if (src.isVmap)
            VmapAdsPresenter()
        else if (src.isVast)
            VastAdsPresenter()
        else null

        return presenter?.generateAdsInfo(adsConfig, src, videoItem, videoGroupItem, connector)
                ?: Single.just(None)
    }

}

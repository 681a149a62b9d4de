package co.cytero.common.playback

import android.view.ViewGroup
import co.cytero.videoapp.ads.IAdsManager
import co.cytero.videoapp.ads.IAdsPlayerConnector
import co.cytero.videoapp.repositories.progress.IHistoryProgressRepository

/** The player and the ads container of the screen that hosts the playback. */
interface IPlaybackConnector {
    val playerConnector: IAdsPlayerConnector
    val adsContainer: ViewGroup?
}

/** Older (v1) playback manager base: ads manager, url preparation, history and the host's connector. */
abstract class BasePlaybackManager {
    protected lateinit var mAdsManager: IAdsManager
    protected lateinit var mPrepareManager: IPrepareManager
    protected lateinit var mHistoryRepository: IHistoryProgressRepository
    protected lateinit var connector: IPlaybackConnector

    abstract fun forcePause()

    abstract fun clear()

    abstract fun release()
}

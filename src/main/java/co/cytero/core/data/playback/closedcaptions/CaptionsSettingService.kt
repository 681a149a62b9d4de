package co.cytero.core.data.playback.closedcaptions

import android.content.Context
import co.cytero.extenstions.captioningManager
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Captions: offered while the system's captioning is on, shown unless switched off here. */
interface CaptionsSettingService {
    val settings: Observable<Settings>

    fun setEnabled(enabled: Boolean)

    data class Settings(val isAvailable: Boolean, val isEnabled: Boolean)

    class Impl(private val context: Context) : CaptionsSettingService {
        private val enabled = BehaviorSubject.createDefault(true)

        override val settings: Observable<Settings> =
            enabled.map { Settings(context.captioningManager?.isEnabled == true, it) }

        override fun setEnabled(enabled: Boolean) = this.enabled.onNext(enabled)
    }
}

/** Shows or hides the captions of [player]: its text renderers are switched on or off in the track selection. */
fun DefaultTrackSelector.setCaptionsEnabled(player: SimpleExoPlayer, enabled: Boolean) = setParameters(
    buildUponParameters().apply {
        for (index in 0 until player.rendererCount) {
            if (player.getRendererType(index) == C.TRACK_TYPE_TEXT) setRendererDisabled(index, !enabled)
        }
    }
)

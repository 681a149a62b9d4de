package co.cytero.core.data.platform

import android.content.Context
import android.view.OrientationEventListener
import io.reactivex.Observable

/** How the device is held, from its sensors (while subscribed). */
interface OrientationSource {
    val orientation: Observable<Orientation>

    enum class Orientation { Portrait, PortraitReverse, LandscapeLeft, LandscapeReverse, Undefined }

    class Impl(private val context: Context) : OrientationSource {
        override val orientation: Observable<Orientation> = Observable.create { emitter ->
            val listener = object : OrientationEventListener(context) {
                override fun onOrientationChanged(degrees: Int) = emitter.onNext(toOrientation(degrees))
            }
            if (listener.canDetectOrientation()) listener.enable()
            emitter.setCancellable { listener.disable() }
        }

        // Degrees clockwise from the natural (portrait) position: 90 puts the right edge down.
        private fun toOrientation(degrees: Int) = when {
            degrees == OrientationEventListener.ORIENTATION_UNKNOWN -> Orientation.Undefined
            degrees in 45 until 135 -> Orientation.LandscapeReverse
            degrees in 135 until 225 -> Orientation.PortraitReverse
            degrees in 225 until 315 -> Orientation.LandscapeLeft
            else -> Orientation.Portrait
        }
    }
}

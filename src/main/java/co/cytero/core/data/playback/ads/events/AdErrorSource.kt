/*
 * Turns IMA ad error callbacks into a stream. onAdError maps LOAD and PLAY errors to AdError
 * values and pushes them into the subject that this object also exposes by delegation. Any other
 * error type is dropped.
 */
package co.cytero.core.data.playback.ads.events

import com.google.ads.interactivemedia.v3.api.AdError.AdErrorType
import com.google.ads.interactivemedia.v3.api.AdErrorEvent
import io.reactivex.ObservableSource
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

interface AdErrorSource : AdErrorEvent.AdErrorListener, ObservableSource<AdError> {

    private class Impl(
        private val events: Subject<AdError>
    ) : AdErrorSource, ObservableSource<AdError> by events {

        override fun onAdError(event: AdErrorEvent) {
            when (event.error.errorType) {
                AdErrorType.LOAD -> AdError.Load
                AdErrorType.PLAY -> AdError.Play
                else -> null
            }?.let(events::onNext)
        }
    }

    companion object {

        /**
         * Shares the private class's name, so callers can write Impl(). The default PublishSubject
         * does not replay, so errors raised before a subscription are lost.
         */
        internal fun Impl(
            events: Subject<AdError> = PublishSubject.create<AdError>()
        ): AdErrorSource = AdErrorSource.Impl(events)
    }
}

/*
 * Adapts IMA ad event callbacks into a stream of the app's AdEvent values. The IMA listener feeds
 * a subject, and subscribers reach that same subject through ObservableSource delegation.
 */
package co.cytero.core.data.playback.ads.events

import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType
import io.reactivex.ObservableSource
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

interface AdEventSource : com.google.ads.interactivemedia.v3.api.AdEvent.AdEventListener, ObservableSource<AdEvent> {

    private class Impl(private val events: Subject<AdEvent>) :
        AdEventSource, ObservableSource<AdEvent> by events {

        override fun onAdEvent(event: com.google.ads.interactivemedia.v3.api.AdEvent) {
            // COMPLETED and ALL_ADS_COMPLETED both become Completed, so subscribers cannot tell
            // them apart. Types not listed emit nothing.
            when (event.type) {
                AdEventType.LOADED -> AdEvent.Loaded
                AdEventType.TAPPED -> AdEvent.Tapped
                AdEventType.CONTENT_PAUSE_REQUESTED -> AdEvent.ContentPause
                AdEventType.CONTENT_RESUME_REQUESTED -> AdEvent.ContentResume
                AdEventType.STARTED -> AdEvent.Started
                AdEventType.COMPLETED, AdEventType.ALL_ADS_COMPLETED -> AdEvent.Completed
                AdEventType.RESUMED -> AdEvent.Resumed
                AdEventType.PAUSED -> AdEvent.Paused
                else -> null
            }?.let(events::onNext)
        }
    }

    companion object {

        /**
         * A PublishSubject by default means events fired before a subscription are lost. Passing a
         * different Subject changes what late subscribers receive.
         */
        internal fun Impl(
            subject: Subject<AdEvent> = PublishSubject.create<AdEvent>()
        ): AdEventSource = AdEventSource.Impl(subject)
    }
}

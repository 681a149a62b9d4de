/*
 * Turns raw ad events into an ad playback state and a stream of taps. Impl shares one ad event
 * source between two pipelines. The first maps events to states and pushes them into a
 * BehaviorSubject, so late subscribers still get the latest state. The second forwards tap events
 * to tapped. Both subscriptions are added to the injected disposable, which controls how long they
 * live.
 */
package co.cytero.core.data.playback.ads

import co.cytero.core.data.playback.PlaybackQueueController
import co.cytero.core.data.playback.ads.events.AdEvent
import co.cytero.extenstions.rx2.AddDisposable
import co.cytero.extenstions.rx2.events
import co.cytero.extenstions.rx2.filterTrue
import co.cytero.extenstions.rx2.subscribeNoErrors
import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import com.gojuno.koptional.rxjava2.filterSome
import com.gojuno.koptional.toOptional
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject

interface AdsController {

    val state: Observable<AdState>
    val tapped: Observable<Unit>

    enum class AdState { Idle, Playing, Paused }

    class Impl(
        queueController: PlaybackQueueController,
        adEventSource: ObservableSource<AdEvent>,
        disposable: AddDisposable
    ) : AdsController {
        /**
         * Seeded with Idle, so subscribers get a value before any ad event arrives.
         */
        override val state: BehaviorSubject<AdState> = BehaviorSubject.createDefault(AdState.Idle)
        override val tapped: PublishSubject<Unit> = PublishSubject.create()

        init {
            // share lets the state and tap pipelines run from one upstream subscription instead of
            // each subscribing to the source on its own.
            val adSource = Observable.wrap(adEventSource).share()
            val eventStateObserver: Observable<Optional<AdState>> = queueController
                .currentVideo // ad state starts over from Idle for every new current video
                .switchMap { option ->
                    adSource.map {
                        when (it) {
                            AdEvent.Started -> AdState.Playing
                            AdEvent.Paused -> AdState.Paused
                            AdEvent.Resumed -> AdState.Playing
                            AdEvent.Completed -> AdState.Idle
                            else -> null
                        }.toOptional()
                    }.startWith(Some(AdState.Idle))
                }

            disposable += eventStateObserver.filterSome().subscribeNoErrors(state)
            disposable += adSource.filterTrue { it is AdEvent.Tapped }.events().subscribeNoErrors(tapped)
        }
    }
}

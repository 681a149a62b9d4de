package co.cytero.core.data.video

import co.cytero.common.data.subscription.ISubscriptionRepository
import co.cytero.extenstions.rx2.GlobalDisposable
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/** Keeps the ids of the bundles the user owns: videos of those bundles show no lock icon. */
interface LockIconEnabledService {

    val purchasedBundleIds: Observable<Set<String>>

    /** Reads the owned bundles from the server again. */
    fun update(): Completable

    fun notifyBundlePurchased()

    class Impl(
        private val subscriptionRepository: ISubscriptionRepository,
        private val disposables: GlobalDisposable
    ) : LockIconEnabledService {

        override val purchasedBundleIds = BehaviorSubject.create<Set<String>>()

        override fun update(): Completable = subscriptionRepository.purchasedBundles
            .doOnSuccess { purchasedBundleIds.onNext(it.toSet()) }
            .ignoreElement()

        override fun notifyBundlePurchased() {
            disposables += update().onErrorComplete().subscribe()
        }
    }
}

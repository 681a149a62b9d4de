/*
 * Turns app startup into a stream of states. Every run waits for a known auth state, then zips
 * five fetches into Success, or maps a failure to an error state: remote settings, the consumer's
 * directory channels, start info, client info and subscription bundles. The first run starts at
 * construction. Each reload call restores auth state and starts a fresh run, and switchMap
 * disposes any run still pending. Results go into state, a BehaviorSubject, so new subscribers get
 * the latest value at once.
 */
package co.cytero.core.data

import co.cytero.common.data.IDataRepository
import co.cytero.common.data.subscription.ISubscriptionRepository
import co.cytero.core.api.model.ClientInfo
import co.cytero.core.api.model.Consumer
import co.cytero.core.api.model.Subscription
import co.cytero.core.data.auth.AuthService
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.R
import co.cytero.videoapp.remote.config.IRemoteConfig
import co.cytero.videoapp.remote.config.Settings
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.functions.Function5
import io.reactivex.subjects.BehaviorSubject
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject
import retrofit2.HttpException
import java.io.IOException

interface ApplicationInitializer {

    val state: Observable<State>

    fun reload()

    class Impl(
        private val remoteConfig: IRemoteConfig,
        private val authService: AuthService,
        private val dataRepository: IDataRepository,
        private val consumerProvider: ConsumerProvider,
        private val subscriptionsRepository: ISubscriptionRepository
    ) : ApplicationInitializer {

        private val reloadTrigger: PublishSubject<Unit> = PublishSubject.create()

        // Starts as InProgress, but runs emit only their final Success or Error, so a reload does
        // not reset it to InProgress.
        override val state: Subject<State> = BehaviorSubject.createDefault(State.InProgress)

        init {
            // doOnNext sits before startWith, so restoreState runs on reload calls only, not for
            // the first run at construction.
            reloadTrigger
                .doOnNext { authService.restoreState() }
                .startWith(Unit)
                .switchMap {
                    // Initialization runs once per known auth state; an unknown state waits for the next one
                    authService.authState
                        .switchMap { authState ->
                            when (authState) {
                                // never keeps the run open until authState emits a different
                                // value, which the inner switchMap then replaces it with.
                                AuthService.AuthState.Unknown -> Observable.never<State>()
                                // An auth error ends the run as Generic without making any fetch.
                                AuthService.AuthState.Error -> Observable.just<State>(State.Error.Generic)
                                // Observable.zip drops the errors of the other fetches once one has failed.
                                else -> Observable.zip(
                                    remoteConfig.fetchAndActivateSettings().toObservable(),
                                    consumerProvider.getConsumer().flatMap(::getDirectoryChannels).toObservable(),
                                    dataRepository.receiveStartInfo().toObservable(),
                                    getClientInfo().toObservable(),
                                    subscriptionsRepository.getBundles().toObservable(),
                                    Function5<Settings, Unit, Boolean, ClientInfo, List<Subscription>, State> { _, _, _, _, _ -> State.Success })
                                    // A failed fetch ends this run only, so a reload can still start another.
                                    .onErrorReturn { error ->
                                        when (error) {
                                            is IOException -> State.Error.Network
                                            is HttpException -> State.Error.ServerError
                                            else -> State.Error.Generic
                                        }
                                    }
                            }
                        }
                        .take(1)
                }
                .subscribeNoErrors(state)
        }

        // public methods

        override fun reload() {
            reloadTrigger.onNext(Unit)
        }

        // private methods

        private fun getDirectoryChannels(consumer: Consumer): Single<Unit> {
            // A consumer without a directory item skips the channel fetch and yields Unit, so the
            // zip can still complete.
            val id = consumer.findDirectoryItem()?.id
            // map { } discards the fetched channels so the result fits the Unit slot of the zip.
            return id?.let { dataRepository.getDirectoryChannels(it).map { } } ?: Single.just(Unit)
        }

        // A failed client info request falls back to a default ClientInfo, so it never fails the
        // zip, and ClientInfoSaver receives either value.
        private fun getClientInfo(): Single<ClientInfo> {
            return dataRepository.getClientInfo()
                .onErrorReturnItem(ClientInfo())
                .doOnSuccess(ClientInfoSaver)
        }
    }

    sealed class State {
        object InProgress : State()
        object Success : State()
        /**
         * messageId is the string resource for the message that matches each error kind.
         */
        sealed class Error(val messageId: Int) : State() {
            object Generic : Error(R.string.error_request_failed)
            object ServerError : Error(R.string.error_server_failed)
            object Network : Error(R.string.error_network_unavailable)
        }
    }

}

package co.cytero.core.data.auth

import io.reactivex.Observable

/** Whether the user is signed in. */
interface SessionTypeSource {
    val sessionType: Observable<SessionType>

    enum class SessionType(val isAuthorized: Boolean) { Anonymous(false), Authorized(true) }

    class Impl(authService: AuthService) : SessionTypeSource {
        override val sessionType: Observable<SessionType> = authService.authState
            .map { if (it == AuthService.AuthState.Authorized) SessionType.Authorized else SessionType.Anonymous }
            .distinctUntilChanged()
    }
}

package co.cytero.core.data.auth

import co.cytero.videoapp.data.Session
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

/**
 * The user's sign-in state. There is no account service: a signed-in user is the e-mail
 * address kept in the Session; without one the user is anonymous.
 */
interface AuthService {

    val authState: Observable<AuthState>

    /** Reads the kept sign-in again. */
    fun restoreState()

    /** Signs in with an e-mail address; an address without "@" gives Error. */
    fun signIn(email: String)

    enum class AuthState { Unknown, Anonymous, Authorized, Error }

    class Impl : AuthService {

        private val state = BehaviorSubject.createDefault(AuthState.Unknown)

        override val authState: Observable<AuthState> = state

        init {
            restoreState()
        }

        override fun restoreState() {
            state.onNext(if (Session.getInstance().userEmail == null) AuthState.Anonymous else AuthState.Authorized)
        }

        override fun signIn(email: String) {
            if (email.contains("@")) {
                Session.getInstance().userEmail = email
                state.onNext(AuthState.Authorized)
            } else {
                state.onNext(AuthState.Error)
            }
        }
    }
}

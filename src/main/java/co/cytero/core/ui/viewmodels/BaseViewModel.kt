package co.cytero.core.ui.viewmodels

import co.cytero.extenstions.rx2.AddDisposable
import co.cytero.extenstions.rx2.DisposableList
import io.reactivex.disposables.Disposable

/**
 * A view model owns its subscriptions and child holders: dispose() ends them all, in the order
 * they were added.
 */
abstract class BaseViewModel : Disposable, AddDisposable {
    private val disposables = DisposableList()

    override fun plusAssign(disposable: Disposable) = disposables.plusAssign(disposable)

    override fun dispose() = disposables.dispose()

    override fun isDisposed(): Boolean = disposables.isDisposed
}

package co.cytero.extenstions.rx2

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.SerialDisposable

/** Something that takes disposables and disposes them when it ends. */
interface AddDisposable {
    operator fun plusAssign(disposable: Disposable)
}

/** Holder with the lifetime of the application, for the subscriptions of singleton services. */
interface GlobalDisposable : AddDisposable {
    /** The app's single instance; it is never disposed. */
    companion object : GlobalDisposable {
        private val disposables = DisposableList()
        override fun plusAssign(disposable: Disposable) = disposables.plusAssign(disposable)
    }
}

/**
 * Disposables kept in the order they were added; clear() and dispose() dispose them in that order.
 * After dispose() every added disposable is disposed at once.
 */
open class DisposableList : AddDisposable, Disposable {
    private var items: MutableList<Disposable>? = ArrayList()

    override fun plusAssign(disposable: Disposable) {
        synchronized(this) {
            items?.let { it += disposable; return }
        }
        disposable.dispose()
    }

    /** Disposes what is held and stays usable. */
    fun clear() = take(false).forEach(Disposable::dispose)

    override fun dispose() = take(true).forEach(Disposable::dispose)

    override fun isDisposed(): Boolean = synchronized(this) { items == null }

    private fun take(end: Boolean): List<Disposable> = synchronized(this) {
        val held = items ?: return emptyList()
        items = if (end) null else ArrayList()
        held
    }
}

/** A holder registered in a parent: disposed with the parent, and clear() ends only its own items. */
class ChildDisposable(parent: AddDisposable) : DisposableList() {
    init {
        parent += this
    }
}

fun AddDisposable.newChildDisposable(): ChildDisposable = ChildDisposable(this)

@JvmName("newChildDisposableOf")
fun newChildDisposable(parent: AddDisposable): ChildDisposable = ChildDisposable(parent)

/** Holds one disposable at a time: set() disposes the one held before and then holds the new one. */
class SwapDisposable : Disposable {
    private val current = SerialDisposable()

    fun set(factory: () -> Disposable) {
        current.set(null)
        current.set(factory())
    }

    override fun dispose() = current.dispose()

    override fun isDisposed(): Boolean = current.isDisposed
}

fun AddDisposable.newChildSwapDisposable(): SwapDisposable = SwapDisposable().also { this += it }

operator fun CompositeDisposable.plusAssign(disposable: Disposable) {
    add(disposable)
}

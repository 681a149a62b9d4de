package co.cytero.extenstions.rx2

import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.Observer
import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.disposables.Disposable
import io.reactivex.disposables.Disposables
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Function3

/*
 * subscribeNoErrors is for streams that do not fail: an error that still arrives is not handled
 * here and goes to RxJavaPlugins.onError as with subscribe(onNext).
 */

/** Passes only the values to the observer (e.g. a subject), neither the completion nor errors. */
infix fun <T : Any> Observable<T>.subscribeNoErrors(observer: Observer<in T>): Disposable =
    subscribe { observer.onNext(it) }

fun <T : Any> Observable<T>.subscribeNoErrors(onNext: (T) -> Unit): Disposable = subscribe(onNext)

fun <T : Any> Observable<T>.filterTrue(predicate: (T) -> Boolean): Observable<T> = filter(predicate)

fun Observable<Boolean>.filterTrue(): Observable<Boolean> = filter { it }

fun Observable<Boolean>.filterFalse(): Observable<Boolean> = filter { !it }

fun <T : Any> Observable<T>.filterEqualTo(value: T): Observable<T> = filter { it == value }

fun <T : Any> Observable<T>.skipFirst(): Observable<T> = skip(1)

fun <T : Any> Observable<T>.events(): Observable<Unit> = map { Unit }

/** Each item becomes the latest item of [other]; items before [other]'s first one are dropped. */
fun <T : Any, U : Any> Observable<T>.mapToLatestFrom(other: ObservableSource<U>): Observable<U> =
    withLatestFrom(other, BiFunction { _, latest -> latest })

fun <T : Any, U : Any> Observable<T>.withLatestFrom(other: ObservableSource<U>): Observable<Pair<T, U>> =
    withLatestFrom(other, BiFunction { item, latest -> item to latest })

fun <T : Any, U : Any, V : Any> Observable<T>.withLatestFrom(
    o1: ObservableSource<U>,
    o2: ObservableSource<V>
): Observable<Triple<T, U, V>> =
    withLatestFrom(o1, o2, Function3 { item, first, second -> Triple(item, first, second) })

object Observables {
    /** A disposable that runs [action] once when disposed. */
    fun doOnDispose(action: () -> Unit): Disposable = Disposables.fromAction { action() }
}

object Singles {
    fun <A : Any, B : Any> zip(a: SingleSource<A>, b: SingleSource<B>): Single<Pair<A, B>> =
        Single.zip(a, b, BiFunction { first, second -> first to second })

    inline fun <A : Any, B : Any, R : Any> zip(
        a: SingleSource<A>,
        b: SingleSource<B>,
        crossinline zipper: (A, B) -> R
    ): Single<R> = Single.zip(a, b, BiFunction { first, second -> zipper(first, second) })
}

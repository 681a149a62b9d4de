// Stand-in for koptional's rxjava2 extensions (com.gojuno.koptional.rxjava2), which are not served.
package com.gojuno.koptional.rxjava2

import com.gojuno.koptional.Optional
import com.gojuno.koptional.Some
import io.reactivex.Observable

/** Passes on the values of the Some items and drops the None ones. */
fun <T : Any> Observable<Optional<T>>.filterSome(): Observable<T> =
    filter { it is Some }.map { (it as Some<T>).value }

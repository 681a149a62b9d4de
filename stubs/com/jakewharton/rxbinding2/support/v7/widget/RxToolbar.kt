// Stand-in for RxBinding 2's navigationClicks (rxbinding-appcompat-v7-kotlin), which is declared on the
// old support-library Toolbar; this one takes the androidx Toolbar the app uses.
package com.jakewharton.rxbinding2.support.v7.widget

import androidx.appcompat.widget.Toolbar
import io.reactivex.Observable

/** Emits on each tap of the navigation button; disposing removes the listener. */
fun Toolbar.navigationClicks(): Observable<Unit> = Observable.create { emitter ->
    setNavigationOnClickListener { emitter.onNext(Unit) }
    emitter.setCancellable { setNavigationOnClickListener(null) }
}

package co.cytero.common.schedulers

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The schedulers the app works on, injected so that tests can swap them. */
interface SchedulersSet {
    val main: Scheduler
    val computation: Scheduler
    val io: Scheduler

    /** Android's main thread and RxJava's computation and io pools. */
    class Impl : SchedulersSet {
        override val main: Scheduler = AndroidSchedulers.mainThread()
        override val computation: Scheduler = Schedulers.computation()
        override val io: Scheduler = Schedulers.io()
    }
}

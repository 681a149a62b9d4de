/*
 * Lets the guide open or close the browse fragment's headers panel. Each request goes into a
 * subject and reaches setOpen on the main scheduler. The view skips the request when there is no
 * fragment, when the headers are already in the requested state, or while a headers transition is
 * running.
 */
package co.cytero.tvapp.ui.viewmodel.epg

import androidx.leanback.app.BrowseSupportFragment
import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.extenstions.rx2.subscribeNoErrors
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

/** The browse screen's headers (left menu), opened and closed from the guide. */
object LeftMenu {

    interface View {
        fun setOpen(open: Boolean)

        class Impl(private val fragment: BrowseSupportFragment?) : View {
            override fun setOpen(open: Boolean) {
                val browse = fragment ?: return
                // A request made during a transition is dropped rather than queued. For example,
                // close() while the headers are still opening leaves them open.
                if (browse.isShowingHeaders != open && !browse.isInHeadersTransition) browse.startHeadersTransition(open)
            }
        }
    }

    interface ViewModel : Disposable {
        fun open()
        fun close()

        class Impl(view: View, schedulers: SchedulersSet) : BaseViewModel(), ViewModel {
            private val requests = PublishSubject.create<Boolean>()

            init {
                plusAssign(requests.observeOn(schedulers.main).subscribeNoErrors(view::setOpen))
            }

            override fun open() = requests.onNext(true)

            override fun close() = requests.onNext(false)
        }
    }
}

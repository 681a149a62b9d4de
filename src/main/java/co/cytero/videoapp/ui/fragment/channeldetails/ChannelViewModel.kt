/*
 * Emits the latest channel on channelSelected, on the main thread, whenever the screen is reported
 * visible or the channel changes, but only after both have happened at least once. Lock icons come
 * straight from the injected service.
 */
package co.cytero.videoapp.ui.fragment.channeldetails

import androidx.lifecycle.ViewModel

import co.cytero.common.funnel.lock.ILockIconService
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.extenstions.rx2.plusAssign
import co.cytero.extenstions.rx2.subscribeNoErrors

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.PublishSubject

class ChannelViewModel(lockIconService: ILockIconService) : ViewModel() {
    private val visible = PublishSubject.create<Unit>()
    private val currentChannel = PublishSubject.create<Channel>()
    private val disposables = CompositeDisposable()

    val channelSelected = PublishSubject.create<Channel>()
    val lockIconsToShow: Observable<List<VideoItem>> = lockIconService.lockIconsToShow

    init {
        // For example, setChannel(A) and then screenVisible() emits A, a second screenVisible()
        // emits A again, and setChannel(B) emits B; screenVisible() alone emits nothing until a
        // channel is set.
        disposables += Observable.combineLatest(visible, currentChannel, BiFunction<Unit, Channel, Channel> { _, channel -> channel })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeNoErrors(channelSelected)
    }

    override fun onCleared() {
        // Ends the combined subscription so the subjects stop feeding channelSelected once the
        // ViewModel is cleared.
        disposables.dispose()
        super.onCleared()
    }

    fun setChannel(channel: Channel) {
        currentChannel.onNext(channel)
    }

    fun screenVisible() {
        visible.onNext(Unit)
    }
}

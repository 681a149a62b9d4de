/*
 * Launcher activity that adds MainFragment once, then waits on the application initializer's state
 * stream for the first state other than InProgress. An error state shows its message as a toast.
 * Any other state starts purchase synchronization, copies the repository's categories into
 * CategoriesLab and asks MainFragment to build its headers. All subscriptions live in one
 * CompositeDisposable that is disposed in onDestroy.
 */
package co.cytero.tvapp.ui

import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import co.cytero.core.api.model.Channel
import co.cytero.core.api.model.VideoItem
import co.cytero.core.data.ApplicationInitializer
import co.cytero.core.util.DPLog
import co.cytero.extenstions.rx2.plusAssign
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.tvapp.CategoriesLab
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.R
import io.reactivex.disposables.CompositeDisposable

/**
 * The TV launcher screen: starts the app and, once it has started, fills CategoriesLab and shows
 * the browse fragment's categories.
 */
class MainActivity : FragmentActivity() {

    private val disposables = CompositeDisposable()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tv_activity_main)
        if (savedInstanceState == null) {
            // commitNow adds the fragment synchronously, so it can be found by the MAIN tag when
            // the state callback looks it up; after recreation the restored fragment is found by
            // the same tag.
            supportFragmentManager.beginTransaction().add(R.id.frame_container, MainFragment(), MAIN).commitNow()
        }
        val component = CyteroApplication.getInstance().appComponent
        // take(1) ends the stream after the first settled state, so the categories are loaded once
        // per activity instance.
        disposables += component.applicationInitializer.state
            .filter { it != ApplicationInitializer.State.InProgress }
            .take(1)
            .observeOn(component.schedulersSet.main)
            .subscribeNoErrors { state ->
                if (state is ApplicationInitializer.State.Error) {
                    Toast.makeText(this, state.messageId, Toast.LENGTH_LONG).show()
                } else {
                    // Errors from purchase synchronization are only logged.
                    disposables += component.purchaseService.synchronizePurchases().subscribe({}, DPLog::e)
                    // CategoriesLab is filled before showCategories runs, because showCategories
                    // reads from it.
                    CategoriesLab.get().categories = component.dataRepository.categories
                    (supportFragmentManager.findFragmentByTag(MAIN) as? MainFragment)?.showCategories()
                }
            }
    }

    override fun onDestroy() {
        disposables.dispose()
        super.onDestroy()
    }

    fun playVideo(channel: Channel, video: VideoItem) = startVideoActivity(channel, video)

    fun startVideoActivity(channel: Channel, video: VideoItem) = PlaybackActivity.start(this, channel, video)

    private companion object {
        const val MAIN = "main"
    }
}

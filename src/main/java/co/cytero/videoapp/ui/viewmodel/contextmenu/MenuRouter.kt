/*
 * Routes the context menu and its actions to the resumed activity, which it tracks by registering
 * itself for the application's activity callbacks at construction. showMenu opens the shared
 * MenuController. On the phone's MainActivity it then binds a view model. On any other activity it
 * adds the guided-step fragment and finishes it on the controller's first close event. play,
 * showInfo and share call the matching phone or TV screen. While no FragmentActivity is resumed,
 * every call does nothing.
 */
package co.cytero.videoapp.ui.viewmodel.contextmenu

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.leanback.app.GuidedStepSupportFragment
import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.util.ActivityHolder
import co.cytero.tvapp.ui.DetailsActivity
import co.cytero.tvapp.ui.contextmenu.ContextMenuGuidedFragment
import co.cytero.videoapp.MainActivity
import co.cytero.videoapp.ui.viewmodel.contextmenu.viewmodels.ContextMenu
import co.cytero.videoapp.ui.viewmodel.contextmenu.viewmodels.api.MenuController
import co.cytero.videoapp.util.ShareUrlHelper
import co.cytero.tvapp.ui.MainActivity as TvMainActivity

/** Opens the context menu and the screens its actions lead to, on the phone and on the TV. */
interface MenuRouter {
    fun showMenu(item: ContextVideoItem)
    fun play(item: ContextVideoItem)
    fun showInfo(item: ContextVideoItem)
    fun share(item: ContextVideoItem)

    /**
     * Acts on the resumed activity: the phone's MainActivity gets the bottom sheet and its own
     * screens, any other (TV) activity the guided-step menu and the TV screens.
     */
    class Impl(
        application: Application,
        private val controller: () -> MenuController.Impl,
        private val schedulers: SchedulersSet
    ) : MenuRouter, Application.ActivityLifecycleCallbacks {

        // Cleared only when this same activity pauses, so a late pause of an earlier activity does
        // not clear a newer one.
        private var activity: FragmentActivity? = null

        init {
            application.registerActivityLifecycleCallbacks(this)
        }

        override fun showMenu(item: ContextVideoItem) {
            val activity = activity ?: return
            controller().open(item)
            if (activity is MainActivity) {
                // The view model disposes itself when the controller closes the menu.
                ContextMenu.ViewModel.Impl(controller(), schedulers).bind(ContextMenu.View.Impl(ActivityHolder.Impl(activity)))
            } else {
                val fragment = ContextMenuGuidedFragment.newInstance()
                GuidedStepSupportFragment.add(activity.supportFragmentManager, fragment)
                // take(1) ends the subscription after the first close. The isAdded check skips a
                // fragment that was already removed.
                controller().close.take(1).subscribe { if (fragment.isAdded) fragment.finishGuidedStepSupportFragments() }
            }
        }

        // Activities other than the phone and TV main screens ignore play.
        override fun play(item: ContextVideoItem) = when (val activity = activity) {
            is MainActivity -> activity.playVideo(item.channel, item.video)
            is TvMainActivity -> activity.playVideo(item.channel, item.video)
            else -> Unit
        }

        override fun showInfo(item: ContextVideoItem) {
            val activity = activity ?: return
            // On the phone, info opens through its router. Elsewhere DetailsActivity gets itemType
            // series for videoType series, and movie for anything else, including null.
            if (activity is MainActivity) return activity.router.showInfo(item.channel, item.video)
            activity.startActivity(Intent(activity, DetailsActivity::class.java)
                .putExtra("itemType", if (item.video.videoType == "series") "series" else "movie")
                .putExtra("item", item.video)
                .putExtra("channel", item.channel))
        }

        override fun share(item: ContextVideoItem) {
            activity?.let { ShareUrlHelper.share(it, item.channel, item.video) }
        }

        override fun onActivityResumed(activity: Activity) {
            // A resumed activity that is not a FragmentActivity sets null, so no menu opens there.
            this.activity = activity as? FragmentActivity
        }

        override fun onActivityPaused(activity: Activity) {
            if (this.activity === activity) this.activity = null
        }

        // The remaining callbacks are required by the interface and do nothing.
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
    }
}

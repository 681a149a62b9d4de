/*
 * Assembles the EPG screen. The root view model creates one left menu view model and keeps a
 * single child slot, which holds either a content view model or an error view model. On
 * construction it tracks a screen view whenever the fragment becomes visible and shows content at
 * once. After that, every EPG source error replaces the child with an error view model on the main
 * scheduler. The content child's bundlesRequired events go to View.showBundles, which opens the
 * bundles activity. View.Impl sets up the leanback fragment host and builds the child views over
 * the shared MotionLayout or fragment.
 */
package co.cytero.tvapp.ui.viewmodel.epg

import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.leanback.app.BrowseSupportFragment

import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.analytics.ScreenAnalytics
import co.cytero.core.analytics.core.Screen
import co.cytero.core.data.entity.BundleId
import co.cytero.core.data.entity.EpgChannelId
import co.cytero.core.data.epg.EpgSource
import co.cytero.core.ui.viewmodel.bundles.BundleArgs
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.core.util.FragmentHolder
import co.cytero.extenstions.rx2.AddDisposable
import co.cytero.extenstions.rx2.SwapDisposable
import co.cytero.extenstions.rx2.filterTrue
import co.cytero.extenstions.rx2.newChildSwapDisposable
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.tvapp.ui.activity.BundlesActivity

import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

object EpgRoot {

    interface ViewModel : Disposable, AddDisposable {
        class Impl(
            private val view: View,
            private val fragmentHolder: FragmentHolder,
            private val viewModelFactory: EpgViewModelFactory,
            private val epgSource: EpgSource,
            private val screenAnalytics: ScreenAnalytics,
            private val schedulers: SchedulersSet,
        ) : BaseViewModel(), ViewModel {

            /**
             * Holds whichever child view model is active; showContent and showError both replace
             * it through set.
             */
            private val childDisposable: SwapDisposable = newChildSwapDisposable()

            init {

                // distinctUntilChanged followed by filterTrue fires only on a change to visible.
                // For example, the sequence true, true, false, true tracks the screen twice.
                plusAssign(
                    fragmentHolder.visibility
                        .distinctUntilChanged()
                        .filterTrue()
                        .subscribeNoErrors { screenAnalytics.trackScreen(screen = Screen.Epg) }
                )

                // The left menu is created once and handed to every child. It is added to this
                // view model's disposables, not to the child slot, so switching children keeps the
                // same menu.
                val leftMenuViewModel = viewModelFactory.createLeftMenuViewModel(view.provideLeftMenuView())
                plusAssign(leftMenuViewModel)

                // Content is installed before the error subscription exists, so the screen starts
                // in the content state.
                showContent(leftMenuViewModel = leftMenuViewModel)

                // Every error emission builds a new error child, because showContent is called
                // only from init.
                plusAssign(
                    epgSource.error
                        .observeOn(schedulers.main)
                        .subscribeNoErrors { showError(leftMenuViewModel = leftMenuViewModel) }
                )
            }

            private fun showContent(leftMenuViewModel: LeftMenu.ViewModel) {
                // A new subject is made for each content child and passed to the factory; this
                // class neither emits on it nor reads it.
                val channelLoading = PublishSubject.create<Boolean>()
                childDisposable.set {
                    // The bundlesRequired subscription is added to the content child itself, so it
                    // lives exactly as long as that child.
                    viewModelFactory.createContentViewModel(
                        view.provideContentView(),
                        leftMenuViewModel,
                        channelLoading
                    ).apply {
                        // Channels locked behind bundles open the bundles screen
                        plusAssign(
                            bundlesRequired.subscribeNoErrors { (bundleIds, productIds, channelId) ->
                                view.showBundles(bundleIds, productIds, channelId)
                            }
                        )
                    }
                }
            }

            private fun showError(leftMenuViewModel: LeftMenu.ViewModel) {
                childDisposable.set {
                    viewModelFactory.createErrorViewModel(
                        view.provideErrorView(),
                        leftMenuViewModel
                    )
                }
            }


        }
    }

    interface View {

        fun showBundles(
            bundleIds: List<BundleId>,
            productIds: List<BundleId>,
            channelId: EpgChannelId
        )

        fun provideContentView(): EpgContent.View
        fun provideErrorView(): EpgError.View
        fun provideLeftMenuView(): LeftMenu.View

        class Impl(
            private val motion: MotionLayout,
            private val fragmentHolder: FragmentHolder,
            private val fragment: BrowseSupportFragment?,
            fragmentAdapter: BrowseSupportFragment.MainFragmentAdapter<*>
        ) : View {

            /**
             * Scaling is turned off and the title hidden. Then the browse host is told that the
             * view is created and its data is ready, which lets it go on showing this page.
             */
            init {
                fragmentAdapter.setScalingEnabled(false)
                fragmentAdapter.fragmentHost?.showTitleView(false)
                fragmentAdapter.fragmentHost?.notifyViewCreated(fragmentAdapter)
                fragmentAdapter.fragmentHost?.notifyDataReady(fragmentAdapter)
            }

            override fun showBundles(
                bundleIds: List<BundleId>,
                productIds: List<BundleId>,
                channelId: EpgChannelId
            ) {
                // Only the bundle ids, product ids and channel are passed; the two other
                // BundleArgs positions stay null.
                BundlesActivity.show(
                    from = fragmentHolder.fragment,
                    bundleArgs = BundleArgs(bundleIds, null, productIds, channelId, null)
                )
            }

            /**
             * The content and error views wrap the same MotionLayout, and each call builds a new
             * wrapper.
             */
            override fun provideContentView(): EpgContent.View {
                return EpgContent.View.Impl(rootView = motion)
            }

            override fun provideErrorView(): EpgError.View {
                return EpgError.View.Impl(rootView = motion)
            }

            override fun provideLeftMenuView(): LeftMenu.View {
                return LeftMenu.View.Impl(fragment = fragment)
            }

        }

    }

}

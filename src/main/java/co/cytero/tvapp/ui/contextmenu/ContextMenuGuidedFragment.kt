/*
 * Shows a context menu as a leanback guided-step panel and acts as the View half of ContextMenu.
 * On view creation it builds a view model, binds it to this fragment and keeps its subscription
 * until the view is destroyed. Titled items become clickable actions, and clicks and back presses
 * leave through the itemClicked and dismissed subjects. The back callback is registered on attach
 * and removed on dismiss() or destroy. visible and orientationChanged complete without emitting.
 */
package co.cytero.tvapp.ui.contextmenu

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.leanback.app.GuidedStepSupportFragment
import androidx.leanback.widget.GuidedAction
import co.cytero.extenstions.rx2.plusAssign
import co.cytero.videoapp.R
import co.cytero.videoapp.CyteroApplication
import co.cytero.videoapp.ui.viewmodel.contextmenu.ContextItem
import co.cytero.videoapp.ui.viewmodel.contextmenu.TitledItem
import co.cytero.videoapp.ui.viewmodel.contextmenu.viewmodels.ContextMenu
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.PublishSubject

class ContextMenuGuidedFragment : GuidedStepSupportFragment(), ContextMenu.View {
    override val dismissed = PublishSubject.create<Unit>()
    override val visible = Observable.empty<Boolean>()
    override val orientationChanged = Observable.empty<Unit>()
    override val itemClicked = PublishSubject.create<ContextItem>()

    private val disposables = CompositeDisposable()

    /**
     * Enabled from the start, so while it is registered every back press in the activity is
     * consumed here and reported as dismissed rather than popping the back stack.
     */
    private val backPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            dismissed.onNext(Unit)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registered at attach time so back presses are already routed here before the view
        // exists.
        activity?.onBackPressedDispatcher?.addCallback(backPressedCallback)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val component = CyteroApplication.getInstance().appComponent
        // A new view model is built for each view creation from the app component. bind wires it
        // to this fragment's subjects, and adding it to disposables lets onDestroyView clear it.
        ContextMenu.ViewModel.Impl(
            controller = component.provideContextMenuController(),
            schedulers = component.provideSchedulersSet())
            .also { it.bind(view = this) }
            .also { disposables += it }

    }

    override fun onDestroyView() {
        // The view model bound in onViewCreated stays subscribed until its view is destroyed.
        disposables.clear()
        super.onDestroyView()
    }

    override fun onDestroy() {
        // dispose, unlike clear, also makes the composite refuse later additions, so nothing can
        // be bound after destroy.
        disposables.dispose()
        // A menu removed without dismiss() leaves back presses to the screen again.
        backPressedCallback.remove()
        super.onDestroy()
    }

    override fun onProvideTheme(): Int = R.style.TvGuidedPanelTheme

    /**
     * Only actions built with a ContextItem are ContextGuideAction, so the plain fallback actions
     * from the builder produce no click event.
     */
    override fun onGuidedActionClicked(action: GuidedAction?) {
        super.onGuidedActionClicked(action)
        (action as? ContextGuideAction)?.let {
            itemClicked.onNext(it.item)
        }
    }

    /**
     * Items that are not TitledItem are dropped, and the rest replace the current actions. For
     * example, three items with one untitled give two actions, each enabled, focusable and
     * carrying its item.
     */
    override fun showItems(items: List<ContextItem>) {
        items
                .filterIsInstance<TitledItem>()
                .map { item ->
                    ContextGuideAction.Builder(requireContext())
                            .item(item)
                            .title(item.title)
                            .enabled(true)
                            .focusable(true)
                            .build()
                }
                .also(::setActions)
    }

    /**
     * Only stops intercepting back presses; it does not remove the fragment.
     */
    override fun dismiss() {
        backPressedCallback.remove()
    }

    private class ContextGuideAction(val item: ContextItem) : GuidedAction() {
        class Builder(context: Context) : GuidedAction.Builder(context) {

            private var contextItem: ContextItem? = null

            fun item(item: ContextItem): Builder {
                contextItem = item
                return this
            }

            /**
             * With no item set, this falls back to a plain GuidedAction. applyValues then copies
             * the title, enabled and focusable flags from this builder onto whichever action was
             * created.
             */
            override fun build(): GuidedAction {
                val action = contextItem
                        ?.let(::ContextGuideAction)
                        ?: GuidedAction.Builder(context).build()

                applyValues(action)

                return action
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = ContextMenuGuidedFragment()
    }
}

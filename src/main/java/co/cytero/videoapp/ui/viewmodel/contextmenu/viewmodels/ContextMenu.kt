/*
 * Wires a bottom-sheet context menu dialog to a MenuController. View.Impl builds and shows the
 * dialog as soon as it is constructed, renders items through a delegate adapter and exposes dialog
 * and activity events as observables. ViewModel.Impl.bind connects both ways: controller items and
 * close requests drive the view on the main scheduler, while clicks and dismissal signals go back
 * to the controller. Each subscription is added to the view model, so disposing it ends them all.
 */
package co.cytero.videoapp.ui.viewmodel.contextmenu.viewmodels

import android.util.Size
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import co.cytero.common.patterns.CompositeDelegateAdapter
import co.cytero.common.schedulers.SchedulersSet
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.core.util.ActivityHolder
import co.cytero.extenstions.getScreenSize
import co.cytero.extenstions.dismissed
import co.cytero.extenstions.find
import co.cytero.extenstions.rx2.AddDisposable
import co.cytero.extenstions.rx2.events
import co.cytero.extenstions.rx2.filterFalse
import co.cytero.extenstions.rx2.skipFirst
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.R
import co.cytero.videoapp.ui.viewmodel.contextmenu.ContextItem
import co.cytero.videoapp.ui.viewmodel.contextmenu.viewmodels.adapters.DividerDelegateAdapter
import co.cytero.videoapp.ui.viewmodel.contextmenu.viewmodels.adapters.TitledDelegateAdapter
import co.cytero.videoapp.ui.viewmodel.contextmenu.viewmodels.api.MenuController

import com.gojuno.koptional.rxjava2.filterSome
import com.google.android.material.bottomsheet.BottomSheetDialog

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.PublishSubject

import kotlin.math.roundToInt

object ContextMenu {

    interface ViewModel: Disposable, AddDisposable {
        fun bind(view: View)

        class Impl(
            private val controller: MenuController,
            private val schedulers: SchedulersSet
        ): BaseViewModel(), ViewModel {
            // Any of three signals counts as a dismissal: the dialog itself closing, the holder
            // becoming invisible after it was seen visible, or an orientation change other than
            // the first emission. Because skipWhile drops leading false values, a visibility
            // stream of false, true, false reports only the last value.
            override fun bind(view: View) {
                plusAssign(Observable
                    .merge(
                        view.dismissed,
                        view.visible
                            .skipWhile { !it }
                            .filterFalse(),
                        view.orientationChanged.skipFirst()
                    )
                    .subscribeNoErrors { controller.dismissed() })

                // Empty optionals are dropped, so the shown list changes only when the controller
                // has items. Rendering is moved to the main scheduler because it updates the
                // RecyclerView.
                plusAssign(controller
                    .items
                    .filterSome()
                    .observeOn(schedulers.main)
                    .subscribeNoErrors(view::showItems))

                plusAssign(controller
                    .close
                    .observeOn(schedulers.main)
                    .subscribeNoErrors {
                        view.dismiss()
                        // Disposing here tears down every subscription made in bind, including
                        // this one, so later controller emissions no longer reach the closed
                        // dialog.
                        dispose()
                    })

                plusAssign(view.itemClicked
                    .subscribeNoErrors(controller::onItemClicked))
            }
        }
    }

    interface View {
        val dismissed: Observable<Unit>
        val itemClicked: Observable<ContextItem>
        val visible: Observable<Boolean>
        val orientationChanged: Observable<Unit>
        fun showItems(items: List<ContextItem>)
        fun dismiss()

        class Impl(holder: ActivityHolder): View {
            // The dialog is created and shown during construction. The properties below depend on
            // declaration order, because recyclerView is looked up in this dialog's content view.
            private val dialog = BottomSheetDialog(holder.activity, R.style.ThemeDialog_NoShapeAppearance).apply {
                setContentView(R.layout.context_menu)
                window?.findViewById<FrameLayout>(R.id.design_bottom_sheet)
                    ?.setBackgroundResource(R.drawable.bottomsheet_rounded)
            }.apply { show() }

            init {
                val screenSize: Size = holder.activity.getScreenSize()
                // On tablets the sheet takes two thirds of the screen width
                if (holder.activity.resources.getBoolean(R.bool.is_tablet)) {
                    // For example, a screen 1200 px wide gives a sheet 800 px wide at full height.
                    dialog.window?.setLayout(
                        (screenSize.width * 2f / 3f).roundToInt(),
                        MATCH_PARENT
                    )
                }
            }

            private val recyclerView: RecyclerView = dialog.find(R.id.context_actions)

            override val dismissed: Observable<Unit> = dialog.dismissed()

            override val visible: Observable<Boolean> = holder.visibility
            override val orientationChanged = holder.onConfigurationChange.events()

            // This is declared before adapter because the adapter captures itemClicked::onNext at
            // construction, so the subject must already exist.
            override val itemClicked = PublishSubject.create<ContextItem>()

            private val adapter = CompositeDelegateAdapter<ContextItem>(
                TitledDelegateAdapter(itemClicked::onNext),
                DividerDelegateAdapter()
            ).also(recyclerView::setAdapter)

            init {
                recyclerView.setHasFixedSize(true)
            }

            override fun showItems(items: List<ContextItem>) = adapter.setItems(items)

            override fun dismiss() = dialog.dismiss()
        }
    }
}

/*
 * Puts the guide into its error state for as long as an EpgError.ViewModel.Impl is alive. Creating
 * one shows the error view, hides the content and opens the left menu. Disposing it hides the
 * error view but does not show the content again. EpgContent.View.Impl makes the content visible
 * when it is built.
 */
package co.cytero.tvapp.ui.viewmodel.epg

import androidx.constraintlayout.motion.widget.MotionLayout
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.extenstions.find
import co.cytero.extenstions.setVisible
import co.cytero.videoapp.R
import io.reactivex.disposables.Disposable

/** The guide's error state: the message instead of the channels, and the left menu opened. */
object EpgError {

    interface View {
        fun setShown(shown: Boolean)

        class Impl(rootView: MotionLayout) : View {
            private val error = rootView.find<android.view.View>(R.id.epg_error)
            private val content = listOf<android.view.View>(rootView.find(R.id.epg_channels), rootView.find(R.id.epg_player), rootView.find(R.id.epg_loading))

            override fun setShown(shown: Boolean) {
                error.setVisible(shown)
                // Hiding the error leaves the content views as they are.
                if (shown) content.forEach { it.setVisible(false) }
            }
        }
    }

    interface ViewModel : Disposable {
        class Impl(private val view: View, leftMenu: LeftMenu.ViewModel) : BaseViewModel(), ViewModel {
            init {
                view.setShown(true)
                leftMenu.open()
            }

            override fun dispose() {
                // The isDisposed check means that a second dispose does not touch the view again.
                if (!isDisposed) view.setShown(false)
                super.dispose()
            }
        }
    }
}

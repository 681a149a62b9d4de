package co.cytero.videoapp.ui.viewmodel.playback.settings

import android.app.Activity
import android.widget.LinearLayout
import android.widget.RadioButton
import co.cytero.core.ui.viewmodels.BaseViewModel
import co.cytero.extenstions.dismissed
import co.cytero.extenstions.rx2.Observables
import co.cytero.extenstions.rx2.subscribeNoErrors
import co.cytero.videoapp.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** A sheet listing options to pick one from (the captions and quality dialogs). */
interface OptionsView {
    val optionClicked: Observable<Int>
    val dismissed: Observable<Unit>

    fun showOptions(titles: List<String>, checked: Int)
    fun destroy()
}

/** Shown as soon as it is constructed, like the settings sheet. */
open class OptionsSheet(private val activity: Activity) : OptionsView {
    private val list = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    private val dialog = BottomSheetDialog(activity, R.style.ThemeDialog).apply {
        setContentView(list)
        show()
    }
    override val optionClicked = PublishSubject.create<Int>()
    override val dismissed: Observable<Unit> = dialog.dismissed().share()

    override fun showOptions(titles: List<String>, checked: Int) {
        list.removeAllViews()
        titles.forEachIndexed { index, title ->
            list.addView(RadioButton(activity).apply {
                text = title
                isChecked = index == checked
                setOnClickListener { optionClicked.onNext(index) }
            })
        }
    }

    override fun destroy() = dialog.dismiss()
}

/**
 * Closes on a pick or on the user's dismissal, and only then calls the onDismiss block; a dispose
 * from outside (the settings flow swapping dialogs) closes the sheet without calling it.
 */
abstract class OptionsViewModel(view: OptionsView) : BaseViewModel() {
    private var dismissBlock: () -> Unit = {}

    init {
        plusAssign(Observables.doOnDispose { view.destroy() })
        plusAssign(view.dismissed.subscribeNoErrors { close() })
    }

    fun onDismiss(block: () -> Unit) {
        dismissBlock = block
    }

    protected fun close() {
        dispose()
        dismissBlock()
    }
}

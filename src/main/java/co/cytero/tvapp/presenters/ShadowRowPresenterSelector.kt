package co.cytero.tvapp.presenters

import androidx.leanback.widget.FocusHighlight
import androidx.leanback.widget.ListRowPresenter
import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector

/** Rows of cards: list rows with shadows and without dimming of the unselected rows. */
class ShadowRowPresenterSelector : PresenterSelector() {

    private val presenter = ListRowPresenter(FocusHighlight.ZOOM_FACTOR_MEDIUM, false).apply {
        shadowEnabled = true
        selectEffectEnabled = false
    }

    override fun getPresenter(item: Any): Presenter = presenter

    override fun getPresenters(): Array<Presenter> = arrayOf(presenter)
}

package co.cytero.tvapp.presenters

import androidx.leanback.widget.Presenter
import androidx.leanback.widget.PresenterSelector
import co.cytero.tvapp.models.Card

class DiscoverPresenterSelector(private val onLongClick: (Card) -> Unit = { }) :
    PresenterSelector() {
    private val presenters = mutableMapOf<Card.Type, Presenter>()

    /**
     * Returns the [Presenter] to be used for the given [item]. It will either create a new
     * [Presenter] or return an existing one.
     *
     * @param item data object of type [Card]
     */
    override fun getPresenter(item: Any): Presenter {
        // Only Card items are supported. Anything else fails fast instead of getting a default
        // presenter.
        if (item !is Card) {
            throw RuntimeException(
                "The PresenterSelector only supports data items of type ${Card::class.java.name}"
            )
        }

        // One presenter per card type is built lazily and reused. Types other than SERIES and
        // MOVIE fall back to featured cards here.
        return presenters[item.type]
            ?: when (item.type) {
                Card.Type.SERIES, Card.Type.MOVIE -> PosterCardPresenter(onLongClick)
                else -> FeaturedCardPresenter(onLongClick)
            }.also {
                if (!presenters.containsValue(it)) {
                    presenters[item.type] = it
                }
            }
    }
}

/*
 * Shows a card's title and downloads its image from the url on the io scheduler. The image is
 * decoded with BitmapFactory and set on the main thread. The one in-flight load is kept in
 * loading, and both bind and unbind dispose it first, so a recycled card does not receive the
 * previous model's image.
 */
package co.cytero.tvapp.ui.widgets.viewholders

import android.graphics.BitmapFactory
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import co.cytero.extenstions.find
import co.cytero.tvapp.ui.widgets.viewholders.viewdata.VideoViewData
import co.cytero.videoapp.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposables
import io.reactivex.schedulers.Schedulers
import java.net.URL

/** A TV card: the image loaded from the card's url, and its title. */
class ThumbnailCardViewHolder(view: View) : BaseViewHolder<VideoViewData>(view) {

    private val image = view.find<ImageView>(R.id.card_image)
    private val title = view.find<TextView>(R.id.card_title)
    private var loading = Disposables.disposed()

    override fun bind(model: VideoViewData) {
        title.text = model.title
        // Cleared before the new load starts, so a card without a url, or one whose load is slow,
        // does not keep showing the old image.
        image.setImageDrawable(null)
        loading.dispose()
        val url = model.url ?: return
        loading = Single.fromCallable { URL(url).openStream().use(BitmapFactory::decodeStream) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(image::setImageBitmap) { }
    }

    override fun unbind() {
        loading.dispose()
        image.setImageDrawable(null)
    }
}

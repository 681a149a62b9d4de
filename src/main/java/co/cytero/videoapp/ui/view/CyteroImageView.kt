/*
 * Loads a thumbnail's bitmap on the io scheduler and shows it on the main thread, keeping one load
 * at a time. A new request or detaching from the window disposes the previous load. Failures are
 * only logged.
 */
package co.cytero.videoapp.ui.view

import android.content.Context
import android.graphics.BitmapFactory
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import co.cytero.core.api.model.Thumbnail
import co.cytero.core.util.DPLog
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.net.URL

/** An image view that loads a thumbnail's image (the narrowest at least 9/16 of the screen's width wide). */
class CyteroImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : AppCompatImageView(context, attrs) {

    private var loading: Disposable? = null

    fun showThumbnail(thumbnail: Thumbnail?) {
        loading?.dispose()
        // Cleared first, so a null thumbnail or url leaves the view empty.
        setImageDrawable(null)
        // For example, a screen 1080 px wide asks for 9720 / 16 = 607 px.
        val url = thumbnail?.getUrl(resources.displayMetrics.widthPixels * 9 / 16) ?: return
        loading = Single.fromCallable { URL(url).openStream().use(BitmapFactory::decodeStream) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::setImageBitmap) { DPLog.e(it) }
    }

    override fun onDetachedFromWindow() {
        loading?.dispose()
        super.onDetachedFromWindow()
    }
}

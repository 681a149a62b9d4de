package co.cytero.videoapp.ui.util

import android.widget.TextView
import androidx.core.text.HtmlCompat

object ViewUtil {

    /** Shows text that may carry simple HTML markup; null shows nothing. */
    fun showHtmlText(textView: TextView, text: String?) {
        textView.text = HtmlCompat.fromHtml(text.orEmpty(), HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}

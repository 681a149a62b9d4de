package co.cytero.videoapp.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/** A link in text, drawn in [linkColor], that opens [url] in the browser. */
open class UrlLinkSpan(
    private val url: String,
    private val context: Context,
    private val linkColor: Int
) : ClickableSpan() {

    override fun onClick(widget: View) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.color = linkColor
    }
}

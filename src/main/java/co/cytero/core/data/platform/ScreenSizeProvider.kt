package co.cytero.core.data.platform

import android.content.Context

/** The screen's width and height in pixels. */
interface ScreenSizeProvider {
    fun provideSize(): Pair<Int, Int>

    class Impl(private val context: Context) : ScreenSizeProvider {
        override fun provideSize(): Pair<Int, Int> =
            context.resources.displayMetrics.let { it.widthPixels to it.heightPixels }
    }
}

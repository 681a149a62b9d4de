package co.cytero.common.playback

import android.net.Uri
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.source.UrlMediaSource

/** Builds the media source for a url; HLS, DASH and progressive urls all play through the same source here. */
class MediaSourceFactory {
    fun create(sourcePath: String, urlType: String): MediaSource = UrlMediaSource(Uri.parse(sourcePath), C.TIME_UNSET)
}

// Stand-in for ExoPlayer 2's media sources for a url (Hls/Dash/ProgressiveMediaSource). This renderer
// reads no media, so the media's length comes with it (C.TIME_UNSET: unknown, e.g. live).
package com.google.android.exoplayer2.source;

import android.net.Uri;

public final class UrlMediaSource implements MediaSource {
    private final Uri uri;
    private final long durationMs;

    public UrlMediaSource(Uri uri, long durationMs) {
        this.uri = uri;
        this.durationMs = durationMs;
    }

    public Uri getUri() { return uri; }

    public long getDurationMs() { return durationMs; }
}

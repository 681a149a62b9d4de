// Stand-in for ExoPlayer 2's AdsMediaSource: content plus the ad tag (a url, or a data: uri holding
// the ads response) that the ads loader plays over it in the given ad view.
package com.google.android.exoplayer2.source.ads;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;

public final class AdsMediaSource implements MediaSource {
    public final MediaSource contentMediaSource;
    public final Uri adTagUri;
    public final AdsLoader adsLoader;
    public final AdsLoader.AdViewProvider adViewProvider;

    public AdsMediaSource(MediaSource contentMediaSource, Uri adTagUri, AdsLoader adsLoader, AdsLoader.AdViewProvider adViewProvider) {
        this.contentMediaSource = contentMediaSource;
        this.adTagUri = adTagUri;
        this.adsLoader = adsLoader;
        this.adViewProvider = adViewProvider;
    }
}

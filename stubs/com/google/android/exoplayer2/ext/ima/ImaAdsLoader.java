// Stand-in for ExoPlayer 2's IMA extension ImaAdsLoader: asks the IMA SDK (stand-in) for the ads of
// an AdsMediaSource's tag (a url, or a data: uri holding a VMAP document), holds the player's content
// during each ad break, passes pause/resume to the ad, reports a tap on the ad view as TAPPED and
// forwards the IMA events and errors to the Builder's listeners.
package com.google.android.exoplayer2.ext.ima;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;

public final class ImaAdsLoader implements AdsLoader, Player.EventListener {
    public static final class Builder {
        private final Context context;
        private AdEvent.AdEventListener adEventListener;
        private AdErrorEvent.AdErrorListener adErrorListener;

        public Builder(Context context) { this.context = context.getApplicationContext(); }

        public Builder setAdEventListener(AdEvent.AdEventListener listener) { adEventListener = listener; return this; }

        public Builder setAdErrorListener(AdErrorEvent.AdErrorListener listener) { adErrorListener = listener; return this; }

        /** The stand-in has no debug output. */
        public Builder setDebugModeEnabled(boolean enabled) { return this; }

        public ImaAdsLoader build() { return new ImaAdsLoader(this); }
    }

    private final Builder builder;
    private Player player;
    private com.google.ads.interactivemedia.v3.api.AdsLoader imaLoader;
    private AdsManager adsManager;
    private EventListener eventListener;
    private ViewGroup adViewGroup;
    private boolean inAdBreak;

    private ImaAdsLoader(Builder builder) { this.builder = builder; }

    @Override
    public void setPlayer(Player player) {
        if (this.player != null) this.player.removeListener(this);
        this.player = player;
        if (player != null) player.addListener(this);
    }

    @Override
    public void start(AdsMediaSource source, AdViewProvider adViewProvider, EventListener listener) {
        stop();
        eventListener = listener;
        adViewGroup = adViewProvider == null ? null : adViewProvider.getAdViewGroup();
        ImaSdkFactory factory = ImaSdkFactory.getInstance();
        AdDisplayContainer container = factory.createAdDisplayContainer();
        container.setAdContainer(adViewGroup);
        com.google.ads.interactivemedia.v3.api.AdsLoader loader = factory.createAdsLoader(builder.context, container);
        imaLoader = loader;
        loader.addAdErrorListener(event -> {
            if (loader == imaLoader && builder.adErrorListener != null) builder.adErrorListener.onAdError(event);
        });
        loader.addAdsLoadedListener(event -> {
            if (loader != imaLoader) return;
            adsManager = event.getAdsManager();
            adsManager.addAdEventListener(this::onAdEvent);
            adsManager.init();
            adsManager.start();
        });
        AdsRequest request = factory.createAdsRequest();
        Uri tag = source.adTagUri;
        if ("data".equals(tag.getScheme())) {
            String data = tag.getSchemeSpecificPart();
            // The text after the first comma is used as is, where ExoPlayer's ImaAdsLoader decodes
            // the data uri, so a base64 payload would reach the VMAP parsing undecoded here.
            request.setAdsResponse(data.substring(data.indexOf(',') + 1));
        } else {
            request.setAdTagUrl(tag.toString());
        }
        // With no player this gives position 0 instead of IMA's VIDEO_TIME_NOT_READY, and an unset
        // duration (C.TIME_UNSET) clamps to 0.
        request.setContentProgressProvider(() -> player == null ? new VideoProgressUpdate(0, 0)
                : new VideoProgressUpdate(player.getCurrentPosition(), Math.max(0, player.getDuration())));
        loader.requestAds(request);
    }

    @Override
    public void handleContentComplete() {
        if (imaLoader != null) imaLoader.contentComplete();
    }

    @Override
    public void stop() {
        AdsManager manager = adsManager;
        adsManager = null;
        imaLoader = null;
        if (manager != null) manager.destroy();
        endAdBreak();
        eventListener = null;
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        if (!inAdBreak || adsManager == null) return;
        if (playWhenReady) adsManager.resume();
        else adsManager.pause();
    }

    private void onAdEvent(AdEvent event) {
        report(event);
        if (event.getType() == AdEventType.CONTENT_PAUSE_REQUESTED) {
            inAdBreak = true;
            // IMA raises TAPPED from its own ad UI, and here a click anywhere on the ad view group
            // stands in for it.
            if (adViewGroup != null) adViewGroup.setOnClickListener(v -> report(new AdEvent(AdEventType.TAPPED)));
            if (eventListener != null) eventListener.onAdBreakStarted();
        } else if (event.getType() == AdEventType.CONTENT_RESUME_REQUESTED) {
            endAdBreak();
        }
    }

    private void endAdBreak() {
        if (!inAdBreak) return;
        inAdBreak = false;
        if (adViewGroup != null) {
            adViewGroup.setOnClickListener(null);
            adViewGroup.setClickable(false);
        }
        if (eventListener != null) eventListener.onAdBreakEnded();
    }

    private void report(AdEvent event) {
        if (builder.adEventListener != null) builder.adEventListener.onAdEvent(event);
    }
}

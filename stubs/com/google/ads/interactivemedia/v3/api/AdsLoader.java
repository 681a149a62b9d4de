// Stand-in for the IMA SDK's AdsLoader. No network: a VMAP response gives one ad break per
// AdBreak timeOffset ("start" = 0, "end" = post-roll -1, "HH:MM:SS.mmm" = seconds); an ad-rules tag
// url alone is answered as an ad server would without a schedule: a pre-roll and a post-roll. A
// request with no breaks fails with a LOAD error.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AdsLoader {
    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private static final Pattern OFFSET = Pattern.compile("timeOffset=\"([^\"]+)\"");

    private final AdDisplayContainer container;
    private final List<AdsLoadedListener> loadedListeners = new ArrayList<>();
    private final List<AdErrorEvent.AdErrorListener> errorListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdsManager adsManager;

    AdsLoader(AdDisplayContainer container) {
        this.container = container;
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        loadedListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        errorListeners.add(listener);
    }

    public void requestAds(final AdsRequest request) {
        handler.post(() -> {
            List<Float> cuePoints = new ArrayList<>();
            if (request.getAdsResponse() != null) {
                Matcher m = OFFSET.matcher(request.getAdsResponse());
                while (m.find()) {
                    cuePoints.add(parseOffset(m.group(1)));
                }
            } else if (request.getAdTagUrl() != null) {
                cuePoints.add(0f);
                cuePoints.add(-1f);
            }
            if (cuePoints.isEmpty()) {
                AdErrorEvent event = new AdErrorEvent(new AdError(AdError.AdErrorType.LOAD, "No ads"));
                for (AdErrorEvent.AdErrorListener l : errorListeners) l.onAdError(event);
                return;
            }
            adsManager = new AdsManager(cuePoints, request.getContentProgressProvider(), container.getAdContainer());
            AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(adsManager);
            for (AdsLoadedListener l : loadedListeners) l.onAdsManagerLoaded(event);
        });
    }

    /** The content has ended: a pending post-roll plays now. */
    public void contentComplete() {
        if (adsManager != null) adsManager.contentComplete();
    }

    private static float parseOffset(String offset) {
        if (offset.equals("start")) return 0f;
        if (offset.equals("end")) return -1f;
        String[] p = offset.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Float.parseFloat(p[2]);
    }
}

// Stand-in for the IMA SDK's AdsManager: no web view, no ad server. It plays each ad break as a
// short timed ad (a label in the ad container) on the main looper, starts mid-rolls when the
// content progress passes their cue point, and reports the IMA events to its listeners.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.interactivemedia.v3.api.AdEvent.AdEventType;
import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AdsManager {
    /**
     * Every ad lasts this fixed two seconds, where IMA takes the length from the ad's own media.
     */
    public static final long AD_DURATION_MS = 2000;
    private static final long POLL_MS = 250;

    private final List<Float> cuePoints;
    private final List<Float> pending;
    private final ContentProgressProvider progressProvider;
    private final ViewGroup container;
    private final List<AdEvent.AdEventListener> eventListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable poll = this::poll;
    private final Runnable adEnd = this::endAd;
    private TextView adView;
    private Float playing;
    private long adRemainingMs;
    private long adStartedAt;
    private boolean paused;
    private boolean done;

    AdsManager(List<Float> cuePoints, ContentProgressProvider progressProvider, ViewGroup container) {
        this.cuePoints = Collections.unmodifiableList(new ArrayList<>(cuePoints));
        this.pending = new ArrayList<>(cuePoints);
        this.progressProvider = progressProvider;
        this.container = container;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        eventListeners.add(listener);
    }

    /** Cue points in seconds; 0 is the pre-roll, -1 the post-roll. */
    public List<Float> getAdCuePoints() {
        return cuePoints;
    }

    public void init() {
        // LOADED fires once here for all the breaks, while IMA sends it for each ad before that ad
        // plays.
        fire(AdEventType.LOADED);
    }

    public void start() {
        if (pending.contains(0f)) {
            playBreak(0f);
        } else {
            fire(AdEventType.CONTENT_RESUME_REQUESTED);
            handler.postDelayed(poll, POLL_MS);
        }
    }

    public void pause() {
        if (playing == null || paused) return;
        paused = true;
        handler.removeCallbacks(adEnd);
        adRemainingMs -= SystemClock.uptimeMillis() - adStartedAt;
        fire(AdEventType.PAUSED);
    }

    public void resume() {
        if (playing == null || !paused) return;
        paused = false;
        adStartedAt = SystemClock.uptimeMillis();
        handler.postDelayed(adEnd, adRemainingMs);
        fire(AdEventType.RESUMED);
    }

    public void destroy() {
        done = true;
        handler.removeCallbacks(poll);
        handler.removeCallbacks(adEnd);
        if (adView != null && container != null) container.removeView(adView);
        adView = null;
        playing = null;
    }

    void contentComplete() {
        handler.removeCallbacks(poll);
        if (done || playing != null) return;
        if (pending.contains(-1f)) {
            playBreak(-1f);
        } else {
            finish();
        }
    }

    private void poll() {
        if (done || playing != null) return;
        float position = progressProvider == null ? 0 : progressProvider.getContentProgress().getCurrentTime();
        for (Float cue : pending) {
            if (cue > 0 && cue <= position) {
                playBreak(cue);
                return;
            }
        }
        handler.postDelayed(poll, POLL_MS);
    }

    /**
     * Each break is a single ad shown as a TextView label, where IMA can play a pod of several ads
     * and renders them itself.
     */
    private void playBreak(float cue) {
        handler.removeCallbacks(poll);
        pending.remove(cue);
        playing = cue;
        fire(AdEventType.CONTENT_PAUSE_REQUESTED);
        if (container != null) {
            adView = new TextView(container.getContext());
            adView.setText("Ad");
            container.addView(adView);
        }
        adRemainingMs = AD_DURATION_MS;
        adStartedAt = SystemClock.uptimeMillis();
        fire(AdEventType.STARTED);
        handler.postDelayed(adEnd, adRemainingMs);
    }

    private void endAd() {
        if (adView != null && container != null) container.removeView(adView);
        adView = null;
        float cue = playing;
        playing = null;
        fire(AdEventType.COMPLETED);
        fire(AdEventType.CONTENT_RESUME_REQUESTED);
        boolean midRollsLeft = false;
        for (Float c : pending) if (c > 0) midRollsLeft = true;
        if (cue == -1f || pending.isEmpty()) {
            finish();
        } else if (midRollsLeft) {
            handler.postDelayed(poll, POLL_MS);
        }
    }

    private void finish() {
        if (done) return;
        done = true;
        fire(AdEventType.ALL_ADS_COMPLETED);
    }

    private void fire(AdEventType type) {
        AdEvent event = new AdEvent(type);
        for (AdEvent.AdEventListener l : new ArrayList<>(eventListeners)) {
            l.onAdEvent(event);
        }
    }
}

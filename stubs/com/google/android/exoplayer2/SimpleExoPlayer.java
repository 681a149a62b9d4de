// Stand-in for ExoPlayer 2's SimpleExoPlayer: renders nothing, keeps a playback clock on the main
// looper (prepare -> buffering -> ready, play/pause, seek, position, duration, end) and holds the
// content while the ads loader of an AdsMediaSource plays an ad break. It has the default renderers'
// types and the track selector it is built with.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.UrlMediaSource;
import com.google.android.exoplayer2.source.ads.AdsLoader;
import com.google.android.exoplayer2.source.ads.AdsMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player, AdsLoader.EventListener {
    public static final class Builder {
        private TrackSelector trackSelector;

        public Builder(Context context) { trackSelector = new DefaultTrackSelector(context); }

        public Builder setTrackSelector(TrackSelector trackSelector) {
            this.trackSelector = trackSelector;
            return this;
        }

        public SimpleExoPlayer build() { return new SimpleExoPlayer(trackSelector); }
    }

    private static final List<String> SCHEMES = Arrays.asList("http", "https", "file", "content", "asset");
    private static final int[] RENDERER_TYPES = {C.TRACK_TYPE_VIDEO, C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_TEXT, C.TRACK_TYPE_METADATA};
    private final TrackSelector trackSelector;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable contentEnd = this::onContentEnd;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playingAd;
    private boolean contentEnded;
    private long positionMs;
    private long clockBaseMs;
    private long durationMs = C.TIME_UNSET;
    private AdsLoader adsLoader;
    private int preparations;

    protected SimpleExoPlayer(TrackSelector trackSelector) { this.trackSelector = trackSelector; }

    public TrackSelector getTrackSelector() { return trackSelector; }

    public int getRendererCount() { return RENDERER_TYPES.length; }

    public int getRendererType(int index) { return RENDERER_TYPES[index]; }

    /** A url the player cannot open gives a source error; ready follows on the main looper. */
    public void prepare(MediaSource mediaSource) {
        stopAds();
        AdsMediaSource ads = mediaSource instanceof AdsMediaSource ? (AdsMediaSource) mediaSource : null;
        UrlMediaSource source = (UrlMediaSource) (ads != null ? ads.contentMediaSource : mediaSource);
        positionMs = 0;
        clockBaseMs = SystemClock.elapsedRealtime();
        contentEnded = false;
        // The duration is known here before anything loads, where ExoPlayer reports C.TIME_UNSET
        // until the timeline arrives.
        durationMs = source.getDurationMs();
        int preparation = ++preparations;
        // Only the scheme is checked and nothing is loaded, so a missing file still reaches READY,
        // and the error comes inside prepare, where ExoPlayer reports load errors later through
        // onPlayerError.
        if (source.getUri() == null || !SCHEMES.contains(source.getUri().getScheme())) {
            setState(STATE_IDLE);
            ExoPlaybackException error = ExoPlaybackException.createForSource(new IOException("Cannot open " + source.getUri()));
            for (EventListener listener : listeners) listener.onPlayerError(error);
            return;
        }
        setState(STATE_BUFFERING);
        if (ads != null) {
            adsLoader = ads.adsLoader;
            adsLoader.setPlayer(this);
            adsLoader.start(ads, ads.adViewProvider, this);
        }
        // READY follows after one main-looper turn, with no real buffering.
        handler.post(() -> {
            if (preparation == preparations && state == STATE_BUFFERING) setState(STATE_READY);
        });
    }

    @Override
    public void addListener(EventListener listener) { listeners.add(listener); }

    @Override
    public void removeListener(EventListener listener) { listeners.remove(listener); }

    @Override
    public int getPlaybackState() { return state; }

    @Override
    public boolean getPlayWhenReady() { return playWhenReady; }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) return;
        freeze();
        this.playWhenReady = playWhenReady;
        for (EventListener listener : listeners) {
            listener.onPlayWhenReadyChanged(playWhenReady, PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST);
        }
        changed();
    }

    @Override
    public boolean isPlaying() { return state == STATE_READY && playWhenReady; }

    @Override
    public boolean isPlayingAd() { return playingAd; }

    @Override
    public void seekTo(long positionMs) {
        freeze();
        this.positionMs = durationMs == C.TIME_UNSET ? Math.max(0, positionMs) : Math.max(0, Math.min(positionMs, durationMs));
        // From ENDED a seek goes straight to READY, skipping the STATE_BUFFERING that ExoPlayer
        // passes through.
        if (state == STATE_ENDED && this.positionMs < durationMs) {
            contentEnded = false;
            setState(STATE_READY);
        }
        changed();
    }

    @Override
    public long getCurrentPosition() {
        // During an ad ExoPlayer returns the position within the ad, but here the frozen content
        // position is returned.
        if (state != STATE_READY || !playWhenReady || playingAd) return positionMs;
        long position = positionMs + SystemClock.elapsedRealtime() - clockBaseMs;
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    @Override
    public long getDuration() { return durationMs; }

    public void stop() {
        preparations++;
        stopAds();
        setState(STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }

    @Override
    public void onAdBreakStarted() {
        freeze();
        playingAd = true;
        changed();
    }

    @Override
    public void onAdBreakEnded() {
        freeze();
        playingAd = false;
        if (contentEnded) setState(STATE_ENDED);
        else changed();
    }

    private void onContentEnd() {
        freeze();
        contentEnded = true;
        if (adsLoader != null) adsLoader.handleContentComplete();
        if (!playingAd && contentEnded) setState(STATE_ENDED);
    }

    private void stopAds() {
        if (adsLoader != null) {
            adsLoader.stop();
            adsLoader.setPlayer(null);
        }
        adsLoader = null;
        playingAd = false;
    }

    /** Keeps the position reached so far as the new clock base. */
    private void freeze() {
        positionMs = getCurrentPosition();
        clockBaseMs = SystemClock.elapsedRealtime();
    }

    private void setState(int state) {
        freeze();
        if (this.state != state) {
            this.state = state;
            for (EventListener listener : listeners) listener.onPlaybackStateChanged(state);
        }
        changed();
    }

    /** Schedules the content end for a running clock. */
    private void changed() {
        handler.removeCallbacks(contentEnd);
        if (state == STATE_READY && playWhenReady && !playingAd && durationMs != C.TIME_UNSET) {
            handler.postDelayed(contentEnd, Math.max(0, durationMs - positionMs));
        }
    }
}

// Stand-in for the Cast framework's RemoteMediaClient. The receiver is a clock like the player's on
// the main looper: load -> loading -> playing (or paused), pause/play/seek/stop, status callbacks and
// progress listeners. It reads no media, so the stream length is unknown.
package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadOptions;
import com.google.android.gms.cast.MediaSeekOptions;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RemoteMediaClient {
    public interface Listener {
        void onStatusUpdated();
    }

    public interface ProgressListener {
        void onProgressUpdated(long progressMs, long durationMs);
    }

    public abstract static class Callback {
        public void onStatusUpdated() { }
    }

    public interface MediaChannelResult extends Result {
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    private final Map<ProgressListener, Runnable> progressListeners = new HashMap<>();
    private MediaInfo mediaInfo;
    private int playerState = MediaStatus.PLAYER_STATE_IDLE;
    private int idleReason = MediaStatus.IDLE_REASON_NONE;
    private long positionMs;
    private long clockBaseMs;
    private int loads;

    public MediaStatus getMediaStatus() { return mediaInfo == null ? null : new MediaStatus(playerState); }

    public MediaInfo getMediaInfo() { return mediaInfo; }

    public int getPlayerState() { return playerState; }

    public int getIdleReason() { return idleReason; }

    /**
     * The position runs on unchecked from the last state change, so playback never ends here,
     * whereas a Cast receiver stops at the end of finite media and goes idle with
     * IDLE_REASON_FINISHED.
     */
    public long getApproximateStreamPosition() {
        return playerState == MediaStatus.PLAYER_STATE_PLAYING ? positionMs + SystemClock.elapsedRealtime() - clockBaseMs : positionMs;
    }

    public long getStreamDuration() { return MediaInfo.UNKNOWN_DURATION; }

    /**
     * Every load succeeds and, one main-looper turn later, goes straight to playing or paused
     * without buffering, whereas a Cast receiver fetches the media, may report buffering and can
     * fail the load.
     */
    public PendingResult<MediaChannelResult> load(MediaInfo info, MediaLoadOptions options) {
        mediaInfo = info;
        playerState = MediaStatus.PLAYER_STATE_LOADING;
        positionMs = options.getPlayPosition();
        idleReason = MediaStatus.IDLE_REASON_NONE;
        setState(MediaStatus.PLAYER_STATE_LOADING);
        int load = ++loads;
        handler.post(() -> {
            if (load != loads || playerState != MediaStatus.PLAYER_STATE_LOADING) return;
            setState(options.getAutoplay() ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED);
        });
        return result(true);
    }

    public PendingResult<MediaChannelResult> play() {
        if (playerState == MediaStatus.PLAYER_STATE_PAUSED) setState(MediaStatus.PLAYER_STATE_PLAYING);
        return result(hasMedia());
    }

    public PendingResult<MediaChannelResult> pause() {
        if (playerState == MediaStatus.PLAYER_STATE_PLAYING) setState(MediaStatus.PLAYER_STATE_PAUSED);
        return result(hasMedia());
    }

    public PendingResult<MediaChannelResult> stop() {
        boolean had = hasMedia();
        if (had) {
            idleReason = MediaStatus.IDLE_REASON_CANCELED;
            setState(MediaStatus.PLAYER_STATE_IDLE);
        }
        return result(had);
    }

    public PendingResult<MediaChannelResult> seek(long position) {
        if (!hasMedia()) return result(false);
        positionMs = Math.max(0, position);
        clockBaseMs = SystemClock.elapsedRealtime();
        handler.post(this::notifyStatus);
        return result(true);
    }

    public PendingResult<MediaChannelResult> seek(MediaSeekOptions options) { return seek(options.getPosition()); }

    public void addListener(Listener listener) { listeners.add(listener); }

    public void removeListener(Listener listener) { listeners.remove(listener); }

    public void registerCallback(Callback callback) { callbacks.add(callback); }

    public boolean addProgressListener(ProgressListener listener, long periodMs) {
        Runnable update = new Runnable() {
            @Override
            public void run() {
                if (mediaInfo != null) listener.onProgressUpdated(getApproximateStreamPosition(), getStreamDuration());
                handler.postDelayed(this, periodMs);
            }
        };
        removeProgressListener(listener);
        progressListeners.put(listener, update);
        handler.postDelayed(update, periodMs);
        return true;
    }

    public void removeProgressListener(ProgressListener listener) {
        Runnable update = progressListeners.remove(listener);
        if (update != null) handler.removeCallbacks(update);
    }

    /** The session ended: no more loads complete and no more progress is reported. */
    public void disconnect() {
        for (Runnable update : progressListeners.values()) handler.removeCallbacks(update);
        progressListeners.clear();
        loads++;
    }

    private boolean hasMedia() { return mediaInfo != null && playerState != MediaStatus.PLAYER_STATE_IDLE; }

    private void setState(int state) {
        positionMs = getApproximateStreamPosition();
        clockBaseMs = SystemClock.elapsedRealtime();
        playerState = state;
        notifyStatus();
    }

    private void notifyStatus() {
        for (Callback callback : callbacks) callback.onStatusUpdated();
        for (Listener listener : listeners) listener.onStatusUpdated();
    }

    /**
     * The outcome is fixed when the call is made, from whether media was loaded, whereas the Cast
     * client's results come from the receiver's reply.
     */
    private PendingResult<MediaChannelResult> result(boolean success) {
        Status status = new Status(success ? Status.SUCCESS : Status.INVALID_REQUEST);
        return new PendingResult<>(() -> status);
    }
}

// Stand-in for ExoPlayer 2's Leanback extension LeanbackPlayerAdapter: a Leanback PlayerAdapter over a
// Player, passing play/pause/seek to it and its state and position (every updatePeriodMs) to the glue.
package com.google.android.exoplayer2.ext.leanback;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.leanback.media.PlaybackGlueHost;
import androidx.leanback.media.PlayerAdapter;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Player;

public final class LeanbackPlayerAdapter extends PlayerAdapter implements Player.EventListener {
    private final Player player;
    private final int updatePeriodMs;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            if (getCallback() != null) getCallback().onCurrentPositionChanged(LeanbackPlayerAdapter.this);
            handler.postDelayed(this, updatePeriodMs);
        }
    };

    public LeanbackPlayerAdapter(Context context, Player player, int updatePeriodMs) {
        this.player = player;
        this.updatePeriodMs = updatePeriodMs;
    }

    @Override
    public void onAttachedToHost(PlaybackGlueHost host) {
        player.addListener(this);
        notifyStateChanged();
    }

    @Override
    public void onDetachedFromHost() {
        player.removeListener(this);
        handler.removeCallbacks(updateProgress);
    }

    @Override
    public void setProgressUpdatingEnabled(boolean enabled) {
        handler.removeCallbacks(updateProgress);
        if (enabled) handler.post(updateProgress);
    }

    @Override
    public void play() { player.setPlayWhenReady(true); }

    @Override
    public void pause() { player.setPlayWhenReady(false); }

    @Override
    public void seekTo(long positionMs) { player.seekTo(positionMs); }

    @Override
    public long getDuration() { return player.getDuration() == C.TIME_UNSET ? -1 : player.getDuration(); }

    @Override
    public long getCurrentPosition() { return isPrepared() ? player.getCurrentPosition() : -1; }

    @Override
    public boolean isPlaying() { return player.isPlaying(); }

    @Override
    public boolean isPrepared() { return player.getPlaybackState() != Player.STATE_IDLE; }

    @Override
    public void onPlaybackStateChanged(int state) {
        notifyStateChanged();
        if (state == Player.STATE_ENDED && getCallback() != null) getCallback().onPlayCompleted(this);
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { notifyStateChanged(); }

    private void notifyStateChanged() {
        Callback callback = getCallback();
        if (callback == null) return;
        callback.onPlayStateChanged(this);
        // The prepared state is reported on every change notice here, whereas the ExoPlayer
        // adapter reports it only when isPrepared actually flips.
        callback.onPreparedStateChanged(this);
        callback.onBufferingStateChanged(this, player.getPlaybackState() == Player.STATE_BUFFERING);
        callback.onDurationChanged(this);
        callback.onCurrentPositionChanged(this);
    }
}

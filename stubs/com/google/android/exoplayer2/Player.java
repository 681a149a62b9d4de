// Stand-in for ExoPlayer 2's Player interface (2.12 generation): states, listener and the calls the code makes.
package com.google.android.exoplayer2;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;
    int PLAY_WHEN_READY_CHANGE_REASON_USER_REQUEST = 1;

    interface EventListener {
        default void onPlaybackStateChanged(int state) { }

        default void onPlayWhenReadyChanged(boolean playWhenReady, int reason) { }

        default void onPlayerError(ExoPlaybackException error) { }
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    int getPlaybackState();

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    /** Ready and asked to play. */
    boolean isPlaying();

    boolean isPlayingAd();

    void seekTo(long positionMs);

    long getCurrentPosition();

    /** C.TIME_UNSET while unknown. */
    long getDuration();
}

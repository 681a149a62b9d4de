// Stand-in for the Cast framework's MediaStatus: the receiver's player state.
package com.google.android.gms.cast;

public final class MediaStatus {
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int PLAYER_STATE_LOADING = 5;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_FINISHED = 1;
    public static final int IDLE_REASON_CANCELED = 2;
    private final int playerState;

    /**
     * Holds only the player state, unlike the Cast MediaStatus, which also carries the idle reason
     * and position.
     */
    public MediaStatus(int playerState) {
        this.playerState = playerState;
    }

    public int getPlayerState() { return playerState; }
}

/*
 * Keeps the two playback switches from the build's feature arguments and exposes them through
 * getters.
 */
package co.cytero;

/**
 * Feature flags of the build. Only the two playback switches are read by the app.
 */
public class ApplicationSettings {

    public enum Appearance { Cytero }

    private final boolean playbackV2;
    private final boolean playbackV2LiveEvents;

    /**
     * Only the last two arguments are stored, so passing them in the wrong order swaps the two
     * switches without any error. The eleven flags, the interval and the appearance are dropped.
     */
    public ApplicationSettings(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
                               boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10,
                               boolean flag11, int refreshIntervalSec, Appearance appearance,
                               boolean playbackV2, boolean playbackV2LiveEvents) {
        this.playbackV2 = playbackV2;
        this.playbackV2LiveEvents = playbackV2LiveEvents;
    }

    public boolean getPlaybackV2() {
        return playbackV2;
    }

    public boolean getPlaybackV2LiveEvents() {
        return playbackV2LiveEvents;
    }
}

// Stand-in for ExoPlayer 2's C (com.google.android.exoplayer2): the constants the code uses.
package com.google.android.exoplayer2;

public final class C {
    /** An unknown time or duration, e.g. the duration of a live stream. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    /** The types of track a renderer plays. */
    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_VIDEO = 2;
    public static final int TRACK_TYPE_TEXT = 3;
    public static final int TRACK_TYPE_METADATA = 4;

    private C() {
    }
}

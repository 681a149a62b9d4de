// Stand-in for ExoPlayer 2's C (com.google.android.exoplayer2): the constants the code uses.
package com.google.android.exoplayer2;

public final class C {
    /** An unknown time or duration, e.g. the duration of a live stream. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private C() {
    }
}

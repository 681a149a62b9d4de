// Stand-in for ExoPlayer 2's TrackSelector: the type a player is built with and returns.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}

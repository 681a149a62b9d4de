// Stand-in for the IMA SDK's VideoProgressUpdate: the content's position.
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
    private final long currentTimeMs;

    public VideoProgressUpdate(long currentTimeMs, long durationMs) {
        this.currentTimeMs = currentTimeMs;
    }

    public float getCurrentTime() {
        return currentTimeMs / 1000f;
    }
}

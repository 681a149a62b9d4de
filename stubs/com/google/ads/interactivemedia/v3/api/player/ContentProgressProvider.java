// Stand-in for the IMA SDK's ContentProgressProvider: the ads manager asks it where the content is.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}

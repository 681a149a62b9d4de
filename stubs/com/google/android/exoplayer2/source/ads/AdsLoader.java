// Stand-in for ExoPlayer 2's AdsLoader (<= 2.13, with the nested AdViewProvider). The player starts it
// for an AdsMediaSource and hears of ad breaks, during which the content is held, through EventListener.
package com.google.android.exoplayer2.source.ads;

import android.view.ViewGroup;

import com.google.android.exoplayer2.Player;

public interface AdsLoader {

    interface AdViewProvider {
        ViewGroup getAdViewGroup();
    }

    interface EventListener {
        void onAdBreakStarted();

        void onAdBreakEnded();
    }

    void setPlayer(Player player);

    void start(AdsMediaSource source, AdViewProvider adViewProvider, EventListener listener);

    /** The content reached its end; a post-roll may play before the player ends. */
    void handleContentComplete();

    void stop();
}

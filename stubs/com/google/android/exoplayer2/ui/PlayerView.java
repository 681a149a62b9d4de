// Stand-in for ExoPlayer 2's PlayerView: a black frame for the attached player, with an overlay frame
// the ads are shown in (its AdViewProvider).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.ads.AdsLoader;

public class PlayerView extends FrameLayout implements AdsLoader.AdViewProvider {
    private final FrameLayout adOverlay;
    private Player player;

    public PlayerView(Context context) { this(context, null); }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        adOverlay = new FrameLayout(context);
        addView(adOverlay, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public Player getPlayer() { return player; }

    public void setPlayer(Player player) { this.player = player; }

    @Override
    public ViewGroup getAdViewGroup() { return adOverlay; }
}

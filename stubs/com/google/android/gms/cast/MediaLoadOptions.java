// Stand-in for the Cast framework's MediaLoadOptions: autoplay and start position of a load.
package com.google.android.gms.cast;

public final class MediaLoadOptions {
    private boolean autoplay = true;
    private long playPosition;

    public boolean getAutoplay() { return autoplay; }

    public long getPlayPosition() { return playPosition; }

    public static final class Builder {
        private final MediaLoadOptions options = new MediaLoadOptions();

        public Builder setAutoplay(boolean autoplay) { options.autoplay = autoplay; return this; }

        public Builder setPlayPosition(long playPosition) { options.playPosition = playPosition; return this; }

        public MediaLoadOptions build() { return options; }
    }
}

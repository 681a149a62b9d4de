// Stand-in for the Cast framework's MediaSeekOptions: the position to seek to.
package com.google.android.gms.cast;

public final class MediaSeekOptions {
    private long position;

    public long getPosition() { return position; }

    public static final class Builder {
        private final MediaSeekOptions options = new MediaSeekOptions();

        public Builder setPosition(long position) { options.position = position; return this; }

        public MediaSeekOptions build() { return options; }
    }
}

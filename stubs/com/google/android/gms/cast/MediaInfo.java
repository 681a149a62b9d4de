// Stand-in for the Cast framework's MediaInfo: what a receiver is asked to load.
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;
    public static final long UNKNOWN_DURATION = -1;
    private final String contentId;
    private String contentType;
    private JSONObject customData;
    private MediaMetadata metadata;

    private MediaInfo(String contentId) { this.contentId = contentId; }

    public String getContentId() { return contentId; }

    public String getContentType() { return contentType; }

    public JSONObject getCustomData() { return customData; }

    public static final class Builder {
        private final MediaInfo info;

        public Builder(String contentId) { info = new MediaInfo(contentId); }

        public Builder setContentType(String contentType) { info.contentType = contentType; return this; }

        /**
         * The stream type is dropped here, whereas the Cast MediaInfo keeps it and returns it from
         * getStreamType.
         */
        public Builder setStreamType(int streamType) { return this; }

        public Builder setCustomData(JSONObject customData) { info.customData = customData; return this; }

        public Builder setMetadata(MediaMetadata metadata) { info.metadata = metadata; return this; }

        public MediaInfo build() { return info; }
    }
}

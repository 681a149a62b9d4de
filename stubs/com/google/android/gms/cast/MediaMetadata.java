// Stand-in for the Cast framework's MediaMetadata: string values and images of the media.
package com.google.android.gms.cast;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaMetadata {
    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";
    private final Map<String, String> values = new HashMap<>();
    private final List<WebImage> images = new ArrayList<>();

    /**
     * The media type is ignored here, whereas the Cast MediaMetadata keeps it for getMediaType.
     */
    public MediaMetadata(int mediaType) { }

    public void putString(String key, String value) { values.put(key, value); }

    public void addImage(WebImage image) { images.add(image); }
}

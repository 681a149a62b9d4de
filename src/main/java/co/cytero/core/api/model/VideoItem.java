package co.cytero.core.api.model;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A video of a channel as the API sends it.
 */
public class VideoItem implements ImaVideoItem, Serializable {

    private String uid;
    private String title;
    private String description;
    private Thumbnail thumbnail;
    /** "movie", "series", "episode", "video", "liveEvent", "extra". */
    private String videoType;
    @SerializedName("contentDetails")
    public ContentDetails mContentDetails;
    private VideoItemAdsConfig adsConfig;
    private String categoryName;
    private String sourceUid;
    /** An ad item of a playlist, with its own ad source. */
    private boolean ads;
    @JsonAdapter(AdsConfig.SourceAdapter.class)
    private AdsItem adsSource;
    private boolean adsCompatible = true;
    private boolean liveEventStarted;
    private String url;
    private String urlType;
    /** Ids of the bundles and of the rentals that open the video; absent for a free one. */
    private List<String> bundles;
    private List<String> rentals;
    /** Milliseconds, set by the player once known. */
    private long duration;

    public String getUid() {
        return uid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Thumbnail getThumbnail() {
        return thumbnail;
    }

    public String getVideoType() {
        return videoType;
    }

    public boolean isLiveEvent() {
        return "liveEvent".equals(videoType);
    }

    public VideoItemAdsConfig getAdsConfig() {
        return adsConfig;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getSourceUid() {
        return sourceUid;
    }

    public boolean isAds() {
        return ads;
    }

    public List<String> getBundles() {
        return bundles;
    }

    public List<String> getRentals() {
        return rentals;
    }

    public boolean isLiveEventStarted() {
        return liveEventStarted;
    }

    public String getUrl() {
        return url;
    }

    public String getUrlType() {
        return urlType;
    }

    /** Set by the older player's url preparation (play-url API). */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setUrlType(String urlType) {
        this.urlType = urlType;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    @Override
    public AdsItem getItemsAdsItem() {
        return adsSource;
    }

    @Override
    public boolean isAdsCompatible() {
        return adsCompatible;
    }

    @Override
    public String getItemsTitle() {
        return title;
    }

    @Override
    public VideoItemAdsConfig getItemAdsConfig() {
        return adsConfig;
    }

    public static class ContentDetails implements Serializable {
        @SerializedName("durationInSec")
        public Integer mDurationInSec;
    }
}

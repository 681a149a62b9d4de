/*
 * A video group that adds a channel type and an ads config. The channel id is the group's
 * inherited id.
 */
package co.cytero.core.api.model;

public class Channel extends VideoGroup implements ImaVideoGroup {

    private String type;
    private AdsConfig adsConfig;

    public Channel() {
    }

    /**
     * Sets id, title and type directly and leaves adsConfig null.
     */
    public Channel(String id, String title, String type) {
        this.id = id;
        this.title = title;
        this.type = type;
    }

    public String getChannelId() {
        return id;
    }

    /** "movies", "series", "liveEvents", "watchList", ... */
    public String getType() {
        return type;
    }

    public AdsConfig getAdsConfig() {
        return adsConfig;
    }
}

package co.cytero.core.api.model;

import java.util.List;

/**
 * A video in a category's featured row.
 */
public class FeaturedVideoItem extends VideoItem {

    private Thumbnail background;
    private Thumbnail moviePoster;
    /** The channels the video is in; may be absent. */
    private List<Channel> channel;
    /** Id of the video's main channel. */
    private String primaryChannel;

    public Thumbnail getBackground() {
        return background;
    }

    public Thumbnail getMoviePoster() {
        return moviePoster;
    }

    public List<Channel> getChannel() {
        return channel;
    }

    public String getPrimaryChannel() {
        return primaryChannel;
    }

    public Channel getFirstChannel() {
        return channel == null || channel.isEmpty() ? null : channel.get(0);
    }
}

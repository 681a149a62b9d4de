/*
 * Data holder for one card of a browse or details row, filled by Utils.createCardsList with an id,
 * a type, the video shown, the channel it came from, a title, a thumbnail and a display size.
 * Click handlers read it back; for example, DetailsActivity plays a clicked card's channel and
 * video.
 */
package co.cytero.tvapp.models;

import co.cytero.core.api.model.Channel;
import co.cytero.core.api.model.Thumbnail;
import co.cytero.core.api.model.VideoItem;

/**
 * One card of a TV row. A card holds one item; the typed setters and getters all reach it, and
 * the type tells which kind of item it is.
 */
public class Card {

    /**
     * Utils.typeOf picks a plain value from the video's type string ("movie", "series", "episode"
     * or "liveEvent"), and uses VIDEO for any other string or a null type.
     */
    public enum Type {
        MOVIE, MOVIE_FEATURED, SERIES, SERIES_FEATURED, EPISODE, EPISODE_FEATURED,
        LIVE_EVENT, LIVE_EVENT_FEATURED, VIDEO, VIDEO_FEATURED
    }

    /**
     * Set by createCardsList to startIndex plus the number of cards already made, so skipped ads
     * and non-video items leave no gaps in the ids.
     */
    private long id;
    private Type type;
    private VideoItem item;
    private Channel channel;
    private String title;
    private Thumbnail thumbnail;
    private int width;
    private int height;

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public Type getType() { return type; }
    public void setType(Type type) { this.type = type; }

    /**
     * Because all four pairs share one field, setMovie followed by getVideo returns the same
     * object; only getType tells which kind the item is.
     */
    public VideoItem getMovie() { return item; }
    public void setMovie(VideoItem movie) { item = movie; }
    public VideoItem getSeries() { return item; }
    public void setSeries(VideoItem series) { item = series; }
    public VideoItem getEpisode() { return item; }
    public void setEpisode(VideoItem episode) { item = episode; }
    public VideoItem getVideo() { return item; }
    public void setVideo(VideoItem video) { item = video; }

    public Channel getChannel() { return channel; }
    public void setChannel(Channel channel) { this.channel = channel; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public Thumbnail getThumbnail() { return thumbnail; }
    public void setThumbnail(Thumbnail thumbnail) { this.thumbnail = thumbnail; }

    public int getWidth() { return width; }
    public void setWidth(int width) { this.width = width; }
    public int getHeight() { return height; }
    public void setHeight(int height) { this.height = height; }
}

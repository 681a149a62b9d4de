/*
 * One Discover category: an id, a title, featured videos and channels. Both lists start empty, so
 * when they are never filled the getters return an empty list rather than null, and
 * hasFeaturedVideos returns false.
 */
package co.cytero.core.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A Discover category: its featured videos and its channels.
 */
public class CategoryContent {

    private String categoryId;
    private String title;
    private List<FeaturedVideoItem> featuredVideos = new ArrayList<>();
    private List<Channel> channels = new ArrayList<>();

    public String getCategoryId() {
        return categoryId;
    }

    public String getTitle() {
        return title;
    }

    public boolean hasFeaturedVideos() {
        return !featuredVideos.isEmpty();
    }

    public List<FeaturedVideoItem> getFeaturedVideos() {
        return featuredVideos;
    }

    public List<Channel> getChannels() {
        return channels;
    }
}

/*
 * Keeps video items and channels in concurrent maps keyed by their ids, and the bundle list in a
 * volatile field, so a value stored on one thread can be read on another. A later put with the
 * same id replaces the earlier entry, and a lookup of an unknown id returns null.
 */
package co.cytero.common.cache;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import co.cytero.core.api.model.Channel;
import co.cytero.core.api.model.Subscription;
import co.cytero.core.api.model.VideoItem;

public class CacheRepository implements ICacheRepository {

    /**
     * ConcurrentHashMap rejects null keys, so putting an item whose uid is null throws
     * NullPointerException.
     */
    private final Map<String, VideoItem> videos = new ConcurrentHashMap<>();
    private final Map<String, Channel> channels = new ConcurrentHashMap<>();
    /**
     * Null until setBundles is called. The list reference is stored as given.
     */
    private volatile List<Subscription> bundles;

    @Override
    public void putItem(VideoItem item) {
        videos.put(item.getUid(), item);
    }

    @Override
    public void putItem(Channel item) {
        channels.put(item.getChannelId(), item);
    }

    @Override
    public VideoItem getVideoItem(String uid) {
        return videos.get(uid);
    }

    @Override
    public Channel getChannel(String channelId) {
        return channels.get(channelId);
    }

    @Override
    public List<Subscription> getBundles() {
        return bundles;
    }

    @Override
    public void setBundles(List<Subscription> bundles) {
        this.bundles = bundles;
    }
}

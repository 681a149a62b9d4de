package co.cytero.common.cache;

import java.util.List;

import co.cytero.core.api.model.Channel;
import co.cytero.core.api.model.Subscription;
import co.cytero.core.api.model.VideoItem;

/**
 * In-memory cache of items handed between screens by id, and of the bundles once fetched.
 */
public interface ICacheRepository {

    void putItem(VideoItem item);

    void putItem(Channel item);

    VideoItem getVideoItem(String uid);

    Channel getChannel(String channelId);

    /** Null until bundles were fetched. */
    List<Subscription> getBundles();

    void setBundles(List<Subscription> bundles);
}

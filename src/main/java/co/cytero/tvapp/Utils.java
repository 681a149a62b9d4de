package co.cytero.tvapp;

import java.util.ArrayList;
import java.util.List;

import co.cytero.core.api.model.Channel;
import co.cytero.core.api.model.VideoItem;
import co.cytero.tvapp.models.Card;

public class Utils {

    /**
     * Cards for a channel's videos, typed by the video: posters (200x300) for movies and series,
     * standard cards (313x176) otherwise. Card ids count from startIndex. Items that are not
     * videos (or are ads) make no card.
     */
    public static List<Card> createCardsList(Channel channel, int startIndex, List<?> items) {
        List<Card> cards = new ArrayList<>();
        for (Object item : items) {
            if (!(item instanceof VideoItem) || ((VideoItem) item).isAds()) continue;
            VideoItem video = (VideoItem) item;
            Card card = new Card();
            card.setId(startIndex + cards.size());
            Card.Type type = typeOf(video);
            boolean poster = type == Card.Type.MOVIE || type == Card.Type.SERIES;
            card.setType(type);
            card.setVideo(video);
            card.setChannel(channel);
            card.setTitle(video.getTitle());
            card.setThumbnail(video.getThumbnail());
            card.setWidth(poster ? 200 : 313);
            card.setHeight(poster ? 300 : 176);
            cards.add(card);
        }
        return cards;
    }

    private static Card.Type typeOf(VideoItem video) {
        String type = video.getVideoType() == null ? "" : video.getVideoType();
        switch (type) {
            case "movie":
                return Card.Type.MOVIE;
            case "series":
                return Card.Type.SERIES;
            case "episode":
                return Card.Type.EPISODE;
            case "liveEvent":
                return Card.Type.LIVE_EVENT;
            default:
                return Card.Type.VIDEO;
        }
    }
}

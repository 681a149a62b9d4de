/*
 * Shows one discover category as Leanback rows: an optional featured row built from the category's
 * featured videos, then one row per channel. Rows are rebuilt on every emission of the watch-later
 * source, which decides whether watch-list channels appear. Each rebuild is diffed into the rows
 * adapter, and the per-title card adapters are reused. Clicks route by card type: movies and
 * series open the details screen for a result, live events either play or show a not-started
 * screen, and other cards play directly. Long presses open a context menu, subscriptions end with
 * the view, and the cached adapters are disposed with the fragment.
 */
package co.cytero.tvapp.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.leanback.app.RowsSupportFragment;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.DiffCallback;
import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.OnItemViewClickedListener;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowPresenter;

import co.cytero.common.cache.ICacheRepository;
import co.cytero.common.data.IDataRepository;
import co.cytero.core.analytics.AnalyticsHelper;
import co.cytero.core.analytics.core.Screen;
import co.cytero.core.api.model.CategoryContent;
import co.cytero.core.api.model.Channel;
import co.cytero.core.api.model.FeaturedVideoItem;
import co.cytero.core.api.model.VideoItem;
import co.cytero.core.data.watchlater.WatchLaterSource;
import co.cytero.tvapp.CategoriesLab;
import co.cytero.tvapp.ChannelArrayObjectAdapter;
import co.cytero.tvapp.Utils;
import co.cytero.tvapp.models.Card;
import co.cytero.tvapp.models.CardListRow;
import co.cytero.tvapp.models.CardRow;
import co.cytero.tvapp.presenters.DiscoverPresenterSelector;
import co.cytero.tvapp.presenters.ShadowRowPresenterSelector;
import co.cytero.tvapp.ui.DetailsActivity;
import co.cytero.tvapp.ui.MainActivity;
import co.cytero.tvapp.ui.liveevent.LiveEventInactiveFragment;
import co.cytero.videoapp.R;
import co.cytero.videoapp.CyteroApplication;
import co.cytero.videoapp.ui.viewmodel.contextmenu.ContextVideoItem;
import co.cytero.videoapp.ui.viewmodel.contextmenu.MenuRouter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ChannelRowsFragment extends RowsSupportFragment {

    /**
     * Argument key for the category id read by getCategoryContent, so the fragment is meant to be
     * built through newInstance.
     */
    private static final String CATEGORY_ID = "category_id";

    @Inject
    public ICacheRepository mCacheRepository;
    @Inject
    public IDataRepository mDataRepository;

    @Inject
    MenuRouter menuRouter;

    @Inject
    WatchLaterSource watchLaterSource;

    /**
     * Card from the last click, kept so onActivityResult can start playback for it after the
     * details screen returns.
     */
    private Card selectedCard = null;
    /**
     * Row adapters keyed by row title. They are reused across rebuilds and disposed together in
     * onDestroy.
     */
    private final Map<String, ChannelArrayObjectAdapter> channelArrayObjectAdapters = new HashMap<>();
    private final ArrayObjectAdapter mRowsAdapter;

    private final CompositeDisposable disposables = new CompositeDisposable();

    public static ChannelRowsFragment newInstance(String categoryId) {
        ChannelRowsFragment fragment = new ChannelRowsFragment();
        Bundle args = new Bundle();
        args.putString(CATEGORY_ID, categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Picks the item matching the card type: movie, series or episode, or the plain video for
     * every other type. It then opens the context menu for that item with the card's channel, and
     * returns Unit because the listener is a Kotlin function type.
     */
    private final Function1<Card, Unit> longClickListener = card -> {
        VideoItem videoItem;
        switch (card.getType()) {
            case MOVIE:
            case MOVIE_FEATURED:
                videoItem = card.getMovie();
                break;
            case SERIES:
            case SERIES_FEATURED:
                videoItem = card.getSeries();
                break;
            case EPISODE_FEATURED:
            case EPISODE:
                videoItem = card.getEpisode();
                break;
            default:
                videoItem = card.getVideo();
        }
        menuRouter.showMenu(new ContextVideoItem(card.getChannel(), videoItem));
        return Unit.INSTANCE;
    };

    public ChannelRowsFragment() {
        // Injection runs in the constructor, so the repositories, router and watch-later source
        // are set before any lifecycle callback uses them.
        CyteroApplication.getInstance().getAppComponent().inject(this);
        ShadowRowPresenterSelector presenterSelector = new ShadowRowPresenterSelector();
        mRowsAdapter = new ArrayObjectAdapter(presenterSelector);
        setAdapter(mRowsAdapter);

        setOnItemViewClickedListener(new OnItemViewClickedListener() {
            @Override
            public void onItemClicked(Presenter.ViewHolder viewHolder, Object item,
                                      RowPresenter.ViewHolder viewHolderRow, Row row) {

                Card card = (Card) item;
                selectedCard = card;
                Intent intent = new Intent(getActivity(), DetailsActivity.class);
                // Movie and series types break out to the details launch after the switch. Every
                // other type returns early and plays or shows something directly.
                switch (card.getType()) {
                    case MOVIE:
                        intent.putExtra("itemType", "movie");
                        intent.putExtra("item", card.getMovie());
                        break;
                    case MOVIE_FEATURED:
                        intent.putExtra("itemType", "movie_featured");
                        intent.putExtra("item", card.getMovie());
                        break;
                    case SERIES:
                        intent.putExtra("itemType", "series");
                        intent.putExtra("item", card.getSeries());
                        break;
                    case SERIES_FEATURED:
                        intent.putExtra("itemType", "series_featured");
                        intent.putExtra("item", card.getSeries());
                        break;
                    case LIVE_EVENT:
                    case LIVE_EVENT_FEATURED:
                        // Needs both a video and a channel; if either is null the click does
                        // nothing.
                        if (card.getVideo() != null && card.getChannel() != null) {
                            if (card.getVideo().isLiveEventStarted()) {
                                getMainActivity().playVideo(card.getChannel(), card.getVideo());
                            } else {
                                // For a live event that has not started, the video and channel are
                                // stored in the cache repository first. The not-started screen is
                                // then pushed with their ids and put on the back stack.
                                mCacheRepository.putItem(card.getVideo());
                                mCacheRepository.putItem(card.getChannel());
                                getActivity().getSupportFragmentManager().beginTransaction()
                                        .add(R.id.frame_container, LiveEventInactiveFragment
                                                .newInstance(
                                                        card.getChannel().getChannelId(),
                                                        card.getVideo().getUid()
                                                ))
                                        .addToBackStack(LiveEventInactiveFragment.class.getName())
                                        .commit();
                            }
                        }
                        return;
                    case EPISODE_FEATURED:
                        getMainActivity()
                                .playVideo(card.getChannel(), card.getEpisode());
                        return;
                    // Any other type, including plain videos, featured videos and non-featured
                    // episodes, plays the card's video on its channel.
                    default:
                        getMainActivity()
                                .playVideo(card.getChannel(), card.getVideo());
                        return;
                }

                intent.putExtra("channel", card.getChannel());
                // Request code 1 is the one matched in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the details screen started with code 1 continues. Playback then uses
        // the channel and video of the card saved at click time.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                getMainActivity()
                        .startVideoActivity(selectedCard.getChannel(), selectedCard.getVideo());
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Each emission of watch-later content is reduced to whether it has items. It is moved to
        // the main thread because it touches the rows adapter, and then all rows are rebuilt.
        // Adding the first saved item or removing the last one therefore shows or hides the
        // watch-list row.
        disposables.add(
                watchLaterSource.getContent()
                        .map(items -> !items.isEmpty())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(hasWatchLater -> {
                            CategoryContent category = getCategoryContent();
                            if (category != null) {
                                createRows(category, hasWatchLater);
                                // Tells the hosting browse fragment that this page's rows are
                                // ready. It is reached only when the category lookup succeeded.
                                getMainFragmentAdapter().getFragmentHost().notifyDataReady(getMainFragmentAdapter());
                            }
                        })
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        CategoryContent category = getCategoryContent();
        // Analytics are sent only when the category exists and has both an id and a title.
        if (category != null
                && category.getCategoryId() != null
                && category.getTitle() != null) {
            AnalyticsHelper.goingToScreen(
                    new Screen.DiscoverCategory(
                            category.getTitle(),
                            category.getCategoryId()
                    )
            );
        }
    }

    /**
     * Looks up the category by the id stored in the arguments. An unknown id gives null, and then
     * no rows are built.
     */
    private CategoryContent getCategoryContent() {
        return CategoriesLab.get()
                .getCategoryContentById(getArguments().getString(CATEGORY_ID));
    }

    /**
     * Builds the full row list on each call and hands it to the adapter with a diff callback, so
     * rows judged unchanged are not rebound.
     */
    private void createRows(CategoryContent category, boolean hasWatchLater) {
        List<Row> cardListRows = new ArrayList<>();

        if (category.hasFeaturedVideos()) {
            CardRow cardRow = new CardRow(getString(R.string.featured));
            List<Card> featuredCards = new ArrayList<>();
            for (FeaturedVideoItem featuredVideo : category.getFeaturedVideos()) {
                // The card is created before the null-type check, but it is dropped when the type
                // is missing.
                Card card = new Card();
                if (featuredVideo.getVideoType() == null) continue;
                // Each known type becomes a featured card of fixed 640x360 size. Series use the
                // background image, movies the poster, and the rest the thumbnail. Only
                // "liveEvent" becomes a live-event card; "video" and "extra" become plain featured
                // videos.
                switch (featuredVideo.getVideoType()) {
                    case "series":
                        card.setSeries(featuredVideo);
                        card.setType(Card.Type.SERIES_FEATURED);
                        card.setWidth(640);
                        card.setHeight(360);
                        card.setThumbnail(featuredVideo.getBackground());
                        card.setTitle(featuredVideo.getTitle());
                        featuredCards.add(card);
                        break;
                    case "movie":
                        card.setMovie(featuredVideo);
                        card.setType(Card.Type.MOVIE_FEATURED);
                        card.setWidth(640);
                        card.setHeight(360);
                        card.setThumbnail(featuredVideo.getMoviePoster());
                        card.setTitle(featuredVideo.getTitle());
                        featuredCards.add(card);
                        break;
                    case "episode":
                        card.setEpisode(featuredVideo);
                        card.setType(Card.Type.EPISODE_FEATURED);
                        card.setWidth(640);
                        card.setHeight(360);
                        card.setThumbnail(featuredVideo.getThumbnail());
                        card.setTitle(featuredVideo.getTitle());
                        featuredCards.add(card);
                        break;
                    case "video":
                    case "liveEvent":
                    case "extra":
                        card.setVideo(featuredVideo);
                        if (featuredVideo.getVideoType().equals("liveEvent")) {
                            card.setType(Card.Type.LIVE_EVENT_FEATURED);
                        } else {
                            card.setType(Card.Type.VIDEO_FEATURED);
                        }
                        card.setWidth(640);
                        card.setHeight(360);
                        card.setThumbnail(featuredVideo.getThumbnail());
                        card.setTitle(featuredVideo.getTitle());
                        featuredCards.add(card);
                        break;
                    default:
                        // An unknown type also skips the channel assignment below, and its card is
                        // never added.
                        continue;
                }
                Channel channel;
                // With no channel but a primary channel name, a Channel is built with that name as
                // both of its first two arguments and a type taken from the video type. For
                // example, "movie" gives "movies", "series" gives "series", and "episode" or
                // "liveEvent" give "any". Otherwise the first listed channel is used.
                if (featuredVideo.getChannel() == null && featuredVideo.getPrimaryChannel() != null) {
                    String channelType;
                    switch (featuredVideo.getVideoType()) {
                        case "movie": {
                            channelType = "movies";
                            break;
                        }
                        case "series": {
                            channelType = "series";
                            break;
                        }
                        default: {
                            channelType = "any";
                        }
                    }
                    channel = new Channel(
                            featuredVideo.getPrimaryChannel(),
                            featuredVideo.getPrimaryChannel(),
                            channelType
                    );
                } else {
                    channel = featuredVideo.getFirstChannel();
                }
                card.setChannel(channel);
            }
            cardRow.setCards(featuredCards);
            // The featured row has no backing channel, so null is passed for its adapter.
            cardListRows.add(createCardRow(cardRow, null));
        }

        for (Channel channel : category.getChannels()) {
            if (channel == null) continue;
            // Watch-list channels are dropped while the watch-later source is empty. A category
            // with three channels, one of type "watchList", shows two channel rows when nothing is
            // saved.
            if (("watchList".equals(channel.getType()) && !hasWatchLater)) continue;
            List<Card> channelCards = new ArrayList<>();
            CardRow cardRow = new CardRow(channel.title);
            cardRow.setCards(Utils.createCardsList(channel, 0, channelCards));
            cardListRows.add(createCardRow(cardRow, channel));
        }

        mRowsAdapter.setItems(cardListRows, DiffUtil.instance);
    }

    public MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }

    /**
     * Returns a new row around a cached adapter. The adapter is created and filled with the row's
     * cards only the first time a title is seen. Later rebuilds with the same title reuse it
     * without adding the new cards, and two rows with the same title share one adapter.
     */
    private Row createCardRow(CardRow cardRow, Channel channel) {
        ChannelArrayObjectAdapter adapter = channelArrayObjectAdapters.get(cardRow.getTitle());
        if (adapter == null) {
            DiscoverPresenterSelector presenterSelector =
                    new DiscoverPresenterSelector(longClickListener);
            adapter = new ChannelArrayObjectAdapter(
                    presenterSelector,
                    channel,
                    mDataRepository
            );
            channelArrayObjectAdapters.put(cardRow.getTitle(), adapter);
            for (Card card : cardRow.getCards()) {
                adapter.add(card);
            }
        }

        // The header id is the title's hash, so a row with the same title gets the same id on
        // every rebuild, and that id is what the diff callback compares.
        HeaderItem headerItem = new HeaderItem(cardRow.getTitle().hashCode(), cardRow.getTitle());
        return new CardListRow(headerItem, adapter, cardRow);
    }

    @Override
    public void onDestroyView() {
        // Clearing rather than disposing lets onViewCreated subscribe again if the view is
        // recreated while the fragment still exists.
        disposables.clear();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Final teardown: the composite is disposed for good, then each cached row adapter is
        // disposed.
        disposables.dispose();
        for (ChannelArrayObjectAdapter arrayObjectAdapter : channelArrayObjectAdapters.values()) {
            arrayObjectAdapter.dispose();
        }
        super.onDestroy();
    }


    /**
     * Rows count as the same item when their ids match and as unchanged when their titles match. A
     * row whose cards changed while its title stayed the same is therefore treated as unchanged.
     */
    private static class DiffUtil extends DiffCallback<CardListRow> {

        public static DiffCallback<CardListRow> instance = new DiffUtil();

        @Override
        public boolean areItemsTheSame(CardListRow oldItem, CardListRow newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(CardListRow oldItem,
                                          CardListRow newItem) {
            return TextUtils.equals(oldItem.getCardRow().getTitle(), newItem.getCardRow().getTitle());
        }
    }
}

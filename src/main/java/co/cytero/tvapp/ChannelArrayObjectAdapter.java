/*
 * Backs a Leanback row for one channel. On construction it subscribes to the repository's item
 * stream for that channel, turns each emission into cards and diffs them into the adapter on the
 * main thread. Reading an item near the end of the row asks the repository for another page, which
 * later arrives through the same stream. dispose ends the subscription.
 */
package co.cytero.tvapp;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.DiffCallback;
import androidx.leanback.widget.PresenterSelector;

import co.cytero.common.data.IDataRepository;
import co.cytero.core.api.model.Channel;
import co.cytero.core.util.DPLog;
import co.cytero.tvapp.models.Card;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class ChannelArrayObjectAdapter extends ArrayObjectAdapter {

    private static final int TAIL_SIZE = 10;

    private final CompositeDisposable compositeDisposable;
    private final Channel channel;
    private final IDataRepository mDataRepository;

    public ChannelArrayObjectAdapter(PresenterSelector presenterSelector, Channel channel, IDataRepository dataRepository) {
        super(presenterSelector);
        compositeDisposable = new CompositeDisposable();
        this.channel = channel;
        this.mDataRepository = dataRepository;

        // With a null channel there is no subscription, and loadMoreIfNeeded does nothing, so this
        // adapter loads no items.
        if (channel != null) {
            compositeDisposable.add(dataRepository.onChannelItemsLoaded(channel)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(channelItems -> {
                        setItems(new ArrayList<>(Utils.createCardsList(channel, 0, channelItems)),
                                DiffUtil.instance
                        );
                    }, DPLog::e));
        }
    }

    @Override
    public Object get(int position) {
        // Request the next page once the row reaches its tail.
        if (position == size() - TAIL_SIZE) {
            loadMoreIfNeeded();
        }
        return super.get(position);
    }

    private void loadMoreIfNeeded() {
        if (channel != null) {
            mDataRepository.loadMoreChannelItemsIfNeeded(channel);
        }
    }

    public void dispose() {
        if (!compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
    }

    /**
     * Items count as the same when their ids match and as unchanged when their titles match, so
     * setItems updates only cards whose title changed.
     */
    private static class DiffUtil extends DiffCallback<Card> {
        public static DiffCallback<Card> instance = new DiffUtil();

        @Override
        public boolean areItemsTheSame(@NonNull Card oldItem, @NonNull Card newItem) {
            return oldItem.getId() == newItem.getId();
        }

        @Override
        public boolean areContentsTheSame(@NonNull Card oldItem, @NonNull Card newItem) {
            return TextUtils.equals(oldItem.getTitle(), newItem.getTitle());
        }
    }
}

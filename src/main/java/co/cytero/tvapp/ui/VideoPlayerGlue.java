/*
 * Drives the Leanback transport controls for an ExoPlayer-backed player fragment. It adds rewind
 * and fast-forward buttons that jump 15 seconds, plus a watch-later button and a captions button
 * that the fragment can show or hide. Clicks on these four buttons are handled here: seeks go to
 * the player adapter, captions opens a settings dialog, and watch later is published on a subject.
 * For live channels the default transport buttons and the progress and time views are left out and
 * a live label is shown instead. Each progress refresh is also forwarded to an optional listener.
 */
package co.cytero.tvapp.ui;

import android.content.Context;
import android.view.View;

import androidx.leanback.media.PlaybackBaseControlGlue;
import androidx.leanback.media.PlaybackTransportControlGlue;
import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;
import androidx.leanback.widget.Action;
import androidx.leanback.widget.ArrayObjectAdapter;
import androidx.leanback.widget.PlaybackControlsRow;
import androidx.leanback.widget.PlaybackRowPresenter;
import androidx.leanback.widget.PlaybackTransportRowPresenter;
import androidx.leanback.widget.RowPresenter;

import co.cytero.videoapp.R;

import com.google.android.exoplayer2.ext.leanback.LeanbackPlayerAdapter;

import io.reactivex.subjects.Subject;

public class VideoPlayerGlue
        extends PlaybackTransportControlGlue<LeanbackPlayerAdapter> {

    /**
     * Step in milliseconds for both rewind and fast-forward. For example, from 40000 ms rewind
     * goes to 25000 and fast-forward goes to 55000, before clamping.
     */
    private static final long FIFTEEN_SECONDS = 15000L;

    /**
     * Optional hook with an empty default body. A caller overrides onProgressChanged to receive
     * the current player position each time the glue refreshes its progress.
     */
    static public class OnProgressChangedListener {
        public void onProgressChanged(long progress) {
        }
    }

    public enum ActionClicked {
        WATCH_LATER
    }

    /**
     * Stream for clicks the glue does not act on itself. Only the watch-later button emits here,
     * and whoever passed the subject in decides what that click does.
     */
    private final Subject<ActionClicked> actionClicked;
    private VideoConsumptionExampleFragment mFragment;
    private OnProgressChangedListener mOnProgressChangedListener = null;
    private PlaybackControlsRow.FastForwardAction mFastForwardAction;
    private PlaybackControlsRow.RewindAction mRewindAction;
    private PlaybackControlsRow.ClosedCaptioningAction mClosedCaptionAction;
    private final WatchLaterAction watchLaterAction;
    /**
     * Fixed at construction. It decides which primary actions are created and whether the
     * transport row hides its progress bar and times.
     */
    private boolean mIsLiveChannel;
    /**
     * Primary actions adapter captured in onCreatePrimaryActions. The visibility and state setters
     * below work on it, so they must not be called before that callback has run.
     */
    private ArrayObjectAdapter adapter;

    public VideoPlayerGlue(
            VideoConsumptionExampleFragment fragment,
            LeanbackPlayerAdapter playerAdapter,
            Subject<ActionClicked> actionClicked,
            boolean isLiveChannel
    ) {
        super(fragment.requireContext(), playerAdapter);
        Context context = fragment.requireContext();
        mFragment = fragment;
        mFastForwardAction = new PlaybackControlsRow.FastForwardAction(context);
        mRewindAction = new PlaybackControlsRow.RewindAction(context);
        mClosedCaptionAction = new PlaybackControlsRow.ClosedCaptioningAction(context);
        watchLaterAction = new WatchLaterAction(
                R.id.watch_later,
                context,
                R.styleable.lbPlaybackControlsActionIcons_watch_later,
                R.styleable.lbPlaybackControlsActionIcons_watch_later_outline
        );

        this.actionClicked = actionClicked;

        mIsLiveChannel = isLiveChannel;
    }

    @Override
    protected void onCreatePrimaryActions(ArrayObjectAdapter adapter) {
        // A live channel gets none of the base play/pause, rewind or fast-forward buttons. Only
        // watch later and captions can be added to its row later.
        if (!mIsLiveChannel) {
            super.onCreatePrimaryActions(adapter);
            adapter.add(mRewindAction);
            adapter.add(mFastForwardAction);
        }
        this.adapter = adapter;
    }

    /**
     * Adds the watch-later button at the end of the primary row at most once. Hiding it removes
     * it, which does nothing if it is already absent.
     */
    public void setWatchLaterVisibility(boolean visible) {
        if (visible) {
            if (!adapter.unmodifiableList().contains(watchLaterAction)) {
                adapter.add(watchLaterAction);
            }
        } else {
            adapter.remove(watchLaterAction);
        }
    }

    /**
     * Shows the solid icon with the remove label when active, and the outline icon with the add
     * label when not. The index is set only when it differs. The row is then told to rebind that
     * slot, which has no effect while the button is hidden.
     */
    public void setWatchLaterState(boolean active) {
        if (active) {
            if (watchLaterAction.getIndex() == WatchLaterAction.INDEX_OUTLINE) {
                watchLaterAction.setIndex(WatchLaterAction.INDEX_SOLID);
            }
        } else {
            if (watchLaterAction.getIndex() == WatchLaterAction.INDEX_SOLID) {
                watchLaterAction.setIndex(WatchLaterAction.INDEX_OUTLINE);
            }
        }
        notifyActionChanged(watchLaterAction, adapter);
    }

    /**
     * Same at-most-once rule as the watch-later button, checked by scanning the adapter for this
     * exact action instance.
     */
    public void setClosedCaptionsVisibility(boolean visible) {
        if (visible) {
            for (int i = 0; i < adapter.size(); i++) {
                if (adapter.get(i) == mClosedCaptionAction) {
                    return;
                }
            }
            adapter.add(mClosedCaptionAction);
        } else {
            adapter.remove(mClosedCaptionAction);
        }
    }

    /**
     * The four custom buttons are handled here and never reach the base class. Every other action
     * still gets the base glue's handling, such as play/pause.
     */
    @Override
    public void onActionClicked(Action action) {

        if (shouldDispatchAction(action)) {
            dispatchAction(action);
            return;
        }

        super.onActionClicked(action);
    }

    private boolean shouldDispatchAction(Action action) {
        return action == mRewindAction ||
                action == mFastForwardAction ||
                action == mClosedCaptionAction ||
                action == watchLaterAction;
    }

    private void dispatchAction(Action action) {
        if (action == mRewindAction) {
            rewind();
        } else if (action == mFastForwardAction) {
            fastForward();
        } else if (action == mClosedCaptionAction) {
            showPlayerSettings();
        } else if (action == watchLaterAction) {
            actionClicked.onNext(ActionClicked.WATCH_LATER);
        } else if (action instanceof PlaybackControlsRow.MultiAction) {
            PlaybackControlsRow.MultiAction multiAction = (PlaybackControlsRow.MultiAction) action;
            multiAction.nextIndex();
            notifyActionChanged(
                    multiAction,
                    (ArrayObjectAdapter) getControlsRow().getSecondaryActionsAdapter()
            );
        }
    }

    /**
     * Refreshes only the one position holding the action. A null adapter or an action that is not
     * present (index -1) is ignored.
     */
    private void notifyActionChanged(PlaybackControlsRow.MultiAction control,
                                     ArrayObjectAdapter adapter) {
        if (adapter != null) {
            int index = adapter.indexOf(control);
            if (index >= 0) {
                adapter.notifyArrayItemRangeChanged(index, 1);
            }
        }
    }

    /**
     * Runs after the base glue has updated its own progress display, then passes the current
     * position to the listener if one is set.
     */
    @Override
    protected void onUpdateProgress() {
        super.onUpdateProgress();
        if (mOnProgressChangedListener != null) {
            mOnProgressChangedListener.onProgressChanged(getCurrentPosition());
        }
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        mOnProgressChangedListener = listener;
    }

    /**
     * Clamps at the start. At 10000 ms, 10000 - 15000 = -5000, which becomes 0.
     */
    private void rewind() {
        long newPosition = getCurrentPosition() - FIFTEEN_SECONDS;
        newPosition = (newPosition < 0) ? 0 : newPosition;
        getPlayerAdapter().seekTo(newPosition);
    }

    /**
     * Moves only when the duration is above -1, and clamps at the end. With a duration of 60000 at
     * position 50000, 65000 becomes 60000.
     */
    private void fastForward() {
        if (getDuration() > -1) {
            long newPosition = getCurrentPosition() + FIFTEEN_SECONDS;
            newPosition = (newPosition > getDuration()) ? getDuration() : newPosition;
            getPlayerAdapter().seekTo(newPosition);
        }
    }

    /**
     * The settings dialog is added as a fragment into the same container id the player fragment
     * occupies. It goes on the back stack so Back removes it.
     */
    private void showPlayerSettings() {
        mFragment.requireActivity().getSupportFragmentManager().beginTransaction()
                .add(mFragment.getId(), new PlayerSettingsDialog())
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected PlaybackRowPresenter onCreateRowPresenter() {
        AbstractDetailsDescriptionPresenter detailsPresenter =
                new AbstractDetailsDescriptionPresenter() {
                    @Override
                    protected void onBindDescription(ViewHolder viewHolder, Object itemData) {
                        // The item bound to the description is the glue itself, so title and
                        // subtitle come straight from its getters.
                        PlaybackBaseControlGlue glue = (PlaybackBaseControlGlue) itemData;
                        viewHolder.getTitle().setText(glue.getTitle());
                        viewHolder.getSubtitle().setText(glue.getSubtitle());
                    }
                };

        PlaybackTransportRowPresenter rowPresenter
                = new PlaybackTransportRowPresenter() {

            @Override
            protected void onBindRowViewHolder(RowPresenter.ViewHolder vh, Object item) {
                super.onBindRowViewHolder(vh, item);
                // Routes key events from the row back to this glue. The listener is cleared again
                // on unbind so a recycled view holder does not keep calling this glue.
                vh.setOnKeyListener(VideoPlayerGlue.this);
                // For live channels the seek bar and the current, separator and total time views
                // are hidden, and the live label is shown instead.
                if (mIsLiveChannel) {
                    ViewHolder transportRowViewHolder = (ViewHolder) vh;
                    transportRowViewHolder.view.findViewById(R.id.playback_progress).setVisibility(View.GONE);
                    transportRowViewHolder.view.findViewById(R.id.separate_time).setVisibility(View.GONE);
                    transportRowViewHolder.view.findViewById(R.id.current_time).setVisibility(View.GONE);
                    transportRowViewHolder.view.findViewById(R.id.total_time).setVisibility(View.GONE);
                    transportRowViewHolder.view.findViewById(R.id.live_label).setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected void onUnbindRowViewHolder(RowPresenter.ViewHolder vh) {
                super.onUnbindRowViewHolder(vh);
                        vh.setOnKeyListener(null);
            }
        };
        rowPresenter.setDescriptionPresenter(detailsPresenter);
        return rowPresenter;
    }

    /**
     * Two-state button reusing the solid and outline icon slots of ThumbsAction. The constructor
     * puts one label on each slot, so the state index picks both the icon and the text.
     */
    private static class WatchLaterAction extends PlaybackControlsRow.ThumbsAction {

        public WatchLaterAction(
                int id,
                Context context,
                int iconResId,
                int outlineIconResId
        ) {
            super(
                    id,
                    context,
                    iconResId,
                    outlineIconResId
            );

            String[] labels = new String[getActionCount()];
            labels[INDEX_SOLID] = context.getString(R.string.remove_from_watch_later);
            labels[INDEX_OUTLINE] = context.getString(R.string.add_to_watch_later);

            setLabels(labels);
        }
    }
}

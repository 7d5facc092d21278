/*
 * Front-page section that shows unfinished recordings, watchables and watchable events in a
 * carousel. `updateData` asks `LatelyWatchedManager` for unfinished playables of those types and
 * passes the list to `setData` on the main thread. After `start` registers with EventBus, removal
 * and bookmark events trigger a forced reload, and a recording-not-found event triggers a
 * non-forced one; `stop` unregisters. The inner carousel adapter turns each `WatchedPlayable` into
 * progress, artwork, name, channel and service logo. Two click listeners, both reading the
 * `Playable` stored as the view tag, route to the player or to details depending on the playable's
 * type.
 */
package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.analytics.AnalyticsHelpers;
import com.welvofen.privirel.ng.analytics.Container;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.LatelyWatchedManager;
import com.welvofen.privirel.ng.model.RecordingUtil;
import com.welvofen.privirel.ng.model.WatchedPlayable;
import com.welvofen.privirel.ng.ui.mediamorph.WatchableUtil;
import com.welvofen.privirel.ng.ui.recordings.PlayableBookmarkUpdated;
import com.welvofen.privirel.ng.ui.recordings.RecordingNotFoundForProgramActionEvent;
import com.welvofen.privirel.ng.ui.recordings.RecordingsRemovedActionEvent;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.ui.PrivirelApplication;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import privirel.model.Utility;
import privirel.ng.data.Playable;
import privirel.ng.data.Series;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.Purchase;
import privirel.ng.mediamorph.data.ThemeDefinition;
import privirel.ng.mediamorph.data.Watchable;

public class ContinueWatchingSectionAdapter extends FrontpageSection {

    private final Context context;

    public ContinueWatchingSectionAdapter(Context context, String title, String id, ThemeDefinition theme, Bundle savedInstanceState) {
        super(title, id, theme, context, savedInstanceState);
        this.context = context;
    }

    /**
     * Delegates using the application instance as context, the localized continue-watching title,
     * the fixed id "continue_watching", and no theme or saved state.
     */
    public ContinueWatchingSectionAdapter(int iconResId, int titleColorResId, int titleViewId) {
        this(PrivirelApplication.getInstance(), PrivirelApplication.getInstance().getString(R.string.fp_continue_watching_title),
                "continue_watching", null, null);
    }

    /**
     * Builds a new list on each call holding the three content types requested from the cache.
     */
    private List<Playable.ContentType> getCacheContentTypes() {
        List<Playable.ContentType> contentTypes = new LinkedList<>();

        contentTypes.add(Playable.ContentType.RECORDING);
        contentTypes.add(Playable.ContentType.WATCHABLE);
        contentTypes.add(Playable.ContentType.WATCHABLE_EVENT);

        return contentTypes;
    }

    @Override
    protected RecyclerView.Adapter<?> createAdapter(List data) {
        // Item height comes from the landscape cover dimension, converted to pixels.
        return new WatchedPlayableCarouselAdapter(data, context.getResources().getDimensionPixelSize(R.dimen.vod_cover_height_landscape));
    }

    public void updateData(boolean forceUpdate) {
        List<Playable.ContentType> contentTypes = getCacheContentTypes();

        // The error consumer does nothing, so a failed load leaves the carousel with its current
        // data.
        LatelyWatchedManager.getInstance()
                .getUnfinishedPlayables(contentTypes, forceUpdate)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::setData, (tr) -> {
                });
    }

    public void start() {
        EventBus.getDefault().register(this);
    }

    @Override
    public void stop() {
        super.stop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onRecordingsRemovedActionEvent(RecordingsRemovedActionEvent recordingsRemovedActionEvent) {
        // Removed recordings make cached entries stale, so the reload is forced.
        updateData(true);
    }

    @Subscribe
    public void onRecordingNotFoundForProgramActionEvent(RecordingNotFoundForProgramActionEvent recordingNotFoundForProgramActionEvent) {
        // This event reloads without forcing.
        updateData(false);
    }

    @Subscribe
    public void onPlayableBookmarkUpdated(PlayableBookmarkUpdated event) {
        // A changed bookmark alters stop positions, so the reload is forced to refresh progress
        // bars.
        updateData(true);
    }

    /**
     * Play action: recordings open the recording player. Watchables open the player when they have
     * a video and the details view otherwise, each with an analytics container carrying this
     * section's id, title and type "stripe". Other playable types do nothing.
     */
    private final View.OnClickListener playClickListener = (View view) -> {
        Playable playable = (Playable) view.getTag();
        if (playable != null) {
            Context viewContext = view.getContext();
            String label = AnalyticsHelpers.getRecentlyWatchedLabel(playable);
            String videoId = AnalyticsHelpers.getRecentlyWatchedId(playable);
            if (playable instanceof Recording) {
                PlayerHelper.openRecordingPlayer((Recording)playable, false, viewContext, null);
            } else if (playable instanceof Watchable) {
                Watchable watchable = (Watchable) playable;
                Container container = new Container(null);
                container.setId(id);
                container.setName(title);
                container.setType("stripe");
                if(watchable.getVideo() != null) {
                    PlayerHelper.openPlayablePlayer(watchable, container, viewContext);
                } else {
                    WatchableUtil.openWatchableDetails(watchable, container, viewContext, null);
                }
            }
        }
    };

    /**
     * Details action resolved against the activity behind the view's context. Recordings need a
     * `FragmentActivity` for its fragment manager and pass the negated `small_screen` flag as the
     * first argument. Watchables only need a non-null activity.
     */
    private final View.OnClickListener itemClickListener = (View view) -> {
        Playable playable = (Playable) view.getTag();
        if (playable != null) {
            Context activity = Utility.getActivity(view.getContext());
            if (playable instanceof Recording && activity instanceof FragmentActivity) {
                RecordingUtil.openDetails(!activity.getResources().getBoolean(R.bool.small_screen), activity,
                        ((Recording) playable).getProgramId(), null, false, ((FragmentActivity) activity).getSupportFragmentManager());
            } else if (activity != null && playable instanceof Watchable) {
                WatchableUtil.openWatchableDetails((Watchable) playable, null, activity, null);
            }
        }
    };

    private class WatchedPlayableCarouselAdapter extends CarouselAdapter<WatchedPlayable> {

        /**
         * The click listeners and theme come from the enclosing section, so every carousel built
         * by `createAdapter` shares them.
         */
        WatchedPlayableCarouselAdapter(List<WatchedPlayable> watchedPlayables, int height) {
            super(watchedPlayables,
                    height,
                    20,
                    itemClickListener,
                    playClickListener,
                    theme);
        }

        @Override
        protected int getProgress(WatchedPlayable item) {
            // Progress is the stop position measured against `getProgressMax`, so both values are
            // in the same unit.
            return item.getStopPosition();
        }

        @Override
        protected int getProgressMax(WatchedPlayable item) {
            return item.getPlayableDuration();
        }

        @Override
        protected int getProgressBarColor(WatchedPlayable item) {
            // Returns a color resource id, not a resolved color value.
            return R.color.link_color;
        }

        @Override
        protected int getPlayIndicatorImage(WatchedPlayable item) {
            // Recordings choose an overlay by whether they are currently playable, and watchables
            // choose one from the watchable itself; any other playable gets the plain play icon.
            Playable playable = item.getPlayable();
            if (playable instanceof Recording) {
                return AppUtility.getPlayButtonOverlayForRecording(PlayerHelper.isRecordingPlayable((Recording) playable));
            } else if (playable instanceof Watchable) {
                return AppUtility.getPlayButtonOverlayForWatchable(((Watchable) playable));
            }
            return R.drawable.ic_play;
        }

        @Override
        protected String getThumbnailUrl(WatchedPlayable item, int width, int height) {
            return item.getPlayable().getPinProtectedImageUrl(width, height);
        }

        @Override
        protected String getChannelName(WatchedPlayable item) {
            Playable playable = item.getPlayable();
            return playable instanceof Recording ? ((Recording) playable).getChannelName() : null;
        }

        @Override
        protected int getChannelId(WatchedPlayable item) {
            Playable playable = item.getPlayable();
            // -1 stands for no channel on non-recording items.
            return playable instanceof Recording ? ((Recording) playable).getChannelId() : -1;
        }

        @Override
        protected Drawable getSvodLogoRes(WatchedPlayable item, Context context) {
            Playable playable = item.getPlayable();
            // A logo exists only for watchables with related purchases. The first non-null
            // entertainment service is mapped to a drawable, and unknown services map to 0, which
            // the filter turns into null.
            if (!(playable instanceof Watchable)) {
                return null;
            }
            Watchable watchable = (Watchable) playable;
            if(watchable.getRelatedPurchases() == null) {
                return null;
            }
            return watchable.getRelatedPurchases().stream().map(Purchase::getEntertainmentService).filter(Objects::nonNull).findFirst()
                    .map(this::svodToRes).filter(id -> id != 0).map(context.getResources()::getDrawable).map(drawable -> {
                        // `mutate` gives this drawable its own state, so the white tint does not
                        // carry over to other users of the same resource.
                        drawable.mutate().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                        return drawable;
                    }).orElse(null);
        }

        private int svodToRes(String svod) {
            // Only two service keys have logos; every other key returns 0.
            switch (svod) {
                case "hbo":
                    return R.drawable.hbo;
                case "aitio":
                    return R.drawable.aitio_logo;
                default:
                    return 0;
            }
        }

        @Override
        protected CharSequence getName(WatchedPlayable item) {
            Playable playable = item.getPlayable();
            String memoName;
            if (playable instanceof Watchable) {
                Watchable watchable = (Watchable) playable;
                // Episodes are formatted from series name, season and episode numbers, which needs
                // `getSeriesData` to return non-null for episode watchables.
                if ("episode".equals(watchable.getType())) {
                    memoName = ContinueWatchingSectionAdapter.this.context.getResources().getString(
                            R.string.memo_series_season_episode,
                            watchable.getSeriesData().getSeriesName(),
                            watchable.getSeasonNumber(),
                            watchable.getEpisodeNumber());
                } else {
                    memoName = watchable.getName();
                }
            } else if (playable instanceof Recording) {
                Recording recording = (Recording) playable;
                Series series = recording.getSeries();
                // The series format is used only with a title and positive season and episode. For
                // example, season 2 episode 0 falls back to the recording's content name.
                if (series != null && series.getTitle() != null &&
                        series.getEpisode() > 0 && series.getSeason() > 0) {
                    memoName = ContinueWatchingSectionAdapter.this.context.getResources().getString(
                            R.string.memo_series_season_episode,
                            series.getTitle(),
                            series.getSeason(),
                            series.getEpisode());
                } else {
                    memoName = recording.getContentName();
                }
            } else {
                memoName = item.getPlayable().getContentName();
            }
            return memoName;
        }

        @Override
        protected Object getTag(WatchedPlayable item) {
            // The `Playable` returned here is what both click listeners read back through
            // `view.getTag()`.
            return item.getPlayable();
        }

    }
}

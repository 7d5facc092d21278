package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.NewestRecordingsManager;
import com.welvofen.privirel.ng.model.RecordingUtil;
import com.welvofen.privirel.ng.model.SimpleRecordingsManager;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.List;

import privirel.model.Utility;
import privirel.ng.data.Series;
import privirel.ng.data.rapi.Recording;
import privirel.ng.mediamorph.data.ThemeDefinition;

/**
 * Front page stripe of the newest recordings, kept up to date from the newest recordings manager.
 * The image plays a recording and the rest of the item opens its details.
 */
public class RecordingSectionAdapter extends PagerSectionAdapter<Recording> implements SimpleRecordingsManager.SimpleRecordingsListener {

    private final Context context;
    private final String title;
    private final ThemeEvaluator theme;

    /**
     * True shows the recordings in one horizontal pager item; false shows each recording as its
     * own item after the title row, so the host's grid can lay them out side by side.
     */
    private final boolean pager;
    /**
     * Used only when pager is false. It is created on the first view holder, because its item
     * width depends on the parent.
     */
    private RecordingCarouselAdapter gridAdapter;

    public RecordingSectionAdapter(int iconResId, int titleColorResId, int titleViewId, boolean pager) {
        super(iconResId, titleColorResId, titleViewId);
        // With no context given, the application context is used. The null title makes
        // getSectionTitle fall back to the resource string.
        this.context = PrivirelApplication.getInstance();
        this.title = null;
        this.theme = new ThemeEvaluator(null, null, context);
        this.pager = pager;
    }

    public RecordingSectionAdapter(Context context, String title, String id, ThemeDefinition theme, Bundle savedInstanceState) {
        // Zeros mean no icon, the layout's own title colour and no title view id.
        super(0, 0, 0);
        this.context = context;
        this.title = title;
        this.theme = new ThemeEvaluator(theme, null, context);
        // This constructor always uses the pager layout.
        this.pager = true;
    }

    private static NewestRecordingsManager getManager() {
        return PrivirelApplication.getInstance().getNewestRecordingsManager();
    }

    @Override
    protected String getSectionTitle(Resources res) {
        return title != null ? title : res.getString(R.string.fp_latest_recordings_title);
    }

    @Override
    protected RecyclerView.Adapter createAdapter(List<Recording> data, int pagerHeight) {
        return new RecordingCarouselAdapter(data, UiUtility.getPreferredLandscapeStripeItemWidth(context));
    }

    @Override
    protected int getCount() {
        // In grid mode there is one item per recording. For example, 6 recordings give 6 items
        // after the title row.
        return pager ? super.getCount() : getData().size();
    }

    @Override
    protected RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
        if (pager) {
            return super.createViewHolder(parent, viewType);
        }
        // Two items share a row, so each one is half of the parent width.
        if (gridAdapter == null) {
            // The width is taken once, at first creation. For example, a parent 1080 px wide gives
            // items 540 px wide.
            gridAdapter = new RecordingCarouselAdapter(getData(), parent.getWidth() / 2);
        }
        return gridAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    protected void bindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (pager) {
            super.bindViewHolder(holder, position);
        } else {
            // The cast holds because grid mode creates every item holder through
            // gridAdapter.onCreateViewHolder.
            gridAdapter.onBindViewHolder((CarouselAdapter.CarouselItemViewHolder) holder, position);
        }
    }

    @Override
    public void setData(List<Recording> data) {
        if (pager) {
            super.setData(data);
            return;
        }
        // The item count follows the list, so the whole section is refreshed.
        getData().clear();
        // A null list just leaves the section empty.
        if (data != null) {
            getData().addAll(data);
        }
        // The count may grow, shrink or reach zero, so no single-range notification fits.
        notifyDataSetChanged();
    }

    /**
     * Must be balanced by stop(), which removes the recordings listener again.
     */
    public void start() {
        getManager().addListener(this);
    }

    @Override
    public void stop() {
        super.stop();
        getManager().removeListener(this);
    }

    /**
     * Shows the cached recordings and asks for fresh ones. An empty cache does not clear a stripe
     * that already has recordings; the update brings the new list.
     */
    public void updateData() {
        List<Recording> recordings = getManager().getRecordings();
        if (!Utility.isEmpty(recordings) || getData().isEmpty()) {
            setData(recordings);
        }
        // Fresh data is asked for even when the cache was shown. It arrives through
        // onSimpleRecordingsChanged.
        getManager().update();
    }

    @Override
    public void onSimpleRecordingsChanged(String source, List<Recording> recordings) {
        // Unlike updateData, every change is applied, an empty list included, and the source is
        // not checked.
        setData(recordings);
    }

    private final View.OnClickListener playClickListener = view -> {
        Recording recording = (Recording) view.getTag();
        if (recording != null) {
            // The tag is the Recording itself, since getTag returns the item.
            PlayerHelper.openRecordingPlayer(recording, false, view.getContext(), null);
        }
    };

    private final View.OnClickListener itemClickListener = view -> {
        Recording recording = (Recording) view.getTag();
        Context activity = Utility.getActivity(view.getContext());
        // Recording details need a FragmentActivity; other contexts ignore the click.
        if (recording != null && activity instanceof FragmentActivity) {
            // Only the program id is passed. The details are not given the recording object.
            RecordingUtil.openDetails(!activity.getResources().getBoolean(R.bool.small_screen), activity,
                    recording.getProgramId(), null, false, ((FragmentActivity) activity).getSupportFragmentManager());
        }
    };

    private class RecordingCarouselAdapter extends CarouselAdapter<Object> {

        RecordingCarouselAdapter(List data, int width) {
            // The item listener comes first and the play listener second, so the image plays and
            // the rest opens the details.
            super(data, width, 20, itemClickListener, playClickListener, theme);
        }

        @Override
        protected int getChannelId(Object item) {
            return ((Recording) item).getChannelId();
        }

        @Override
        protected String getChannelName(Object item) {
            return ((Recording) item).getChannelName();
        }

        @Override
        protected String getThumbnailUrl(Object item, int width, int height) {
            return ((Recording) item).getPinProtectedImageUrl(width, height);
        }

        /**
         * Series episodes with a known season and episode are named by series, season and
         * episode; anything else by its own name.
         */
        @Override
        protected CharSequence getName(Object item) {
            Recording recording = (Recording) item;
            Series series = recording.getSeries();
            // Both season and episode must be positive. For example, title "X", season 2, episode
            // 5 goes into memo_series_season_episode, and season 0 falls back to the content name.
            if (series != null && series.getTitle() != null && series.getEpisode() > 0 && series.getSeason() > 0) {
                return context.getResources().getString(R.string.memo_series_season_episode,
                        series.getTitle(), series.getSeason(), series.getEpisode());
            }
            return recording.getContentName();
        }

        @Override
        protected Object getTag(Object item) {
            return item;
        }

        /**
         * Progress is in percent; recordings with none hide the bar.
         */
        @Override
        protected int getProgressMax(Object item) {
            // For example, a progress of 37 gives max 100 and a bar at 37 percent, while 0 gives
            // max 0.
            return ((Recording) item).getProgressToDisplay() > 0 ? 100 : 0;
        }

        @Override
        protected int getProgress(Object item) {
            return ((Recording) item).getProgressToDisplay();
        }

        @Override
        protected int getProgressBarColor(Object item) {
            return R.color.link_color;
        }

        @Override
        protected Drawable getSvodLogoRes(Object item, Context context) {
            return null;
        }
    }
}

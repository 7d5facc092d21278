/*
 * Front page stripe of live channels. start registers the stripe with the live EPG data manager,
 * and updateData asks that manager for its data and for a refresh if one is due. onDataChanged
 * filters the channels and passes them to setData, which updates the section and calls onChanged
 * on each registered observer. The carousel adapter looks up the program now on air each time it
 * needs a channel's thumbnail, name or progress.
 */
package com.welvofen.privirel.ng.ui.frontpage.content;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelProgramList;
import com.welvofen.privirel.ng.model.LiveEPGDataManager;
import com.welvofen.privirel.ng.ui.UiUtility;
import com.welvofen.privirel.ng.ui.mediamorph.blocks.ThemeEvaluator;
import com.welvofen.privirel.player.PlayerHelper;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import privirel.ng.data.Channel;
import privirel.ng.data.Program;
import privirel.ng.data.TimeRange;
import privirel.ng.mediamorph.data.ThemeDefinition;

/**
 * Front page stripe of the live channels, each showing the program now on air with its progress.
 * Channels come from the live EPG data; only channels with a logo and live TV access are shown.
 * Clicking a channel starts its live stream.
 */
public class LiveSectionAdapter extends PagerSectionAdapter<Channel> implements LiveEPGDataManager.LiveEPGDataListener {

    private final Context context;
    private final String title;
    private final ThemeEvaluator theme;
    private final List<RecyclerView.AdapterDataObserver> observers = new ArrayList<>();

    public LiveSectionAdapter(Resources resources, int iconResId, int titleColorResId, int titleViewId) {
        super(iconResId, titleColorResId, titleViewId);
        // No context is passed in, so the application context is used, and the stripe does not
        // hold on to an activity.
        this.context = PrivirelApplication.getInstance();
        this.title = resources.getString(R.string.fp_live_now_title);
        // With no theme definition given, the evaluator gets null.
        this.theme = new ThemeEvaluator(null, null, context);
    }

    public LiveSectionAdapter(Context context, String title, String id, ThemeDefinition theme, Bundle savedInstanceState) {
        // Zero stands in for the icon, title colour and title view ids, which this form of the
        // stripe does not use; the title comes from the argument.
        super(0, 0, 0);
        this.context = context;
        this.title = title;
        this.theme = new ThemeEvaluator(theme, null, context);
    }

    @Override
    protected String getSectionTitle(Resources res) {
        return title;
    }

    @Override
    protected RecyclerView.Adapter createAdapter(List<Channel> data, int pagerHeight) {
        return new ChannelCarouselAdapter(data, UiUtility.getPreferredLandscapeStripeItemWidth(context));
    }

    /**
     * Observers are told with onChanged() whenever the channel list is set. Registering the same
     * observer twice, or removing one that is not registered, throws IllegalStateException.
     */
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        if (observers.contains(observer)) {
            throw new IllegalStateException("Observer " + observer + " is already registered.");
        }
        observers.add(observer);
    }

    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        if (!observers.remove(observer)) {
            throw new IllegalStateException("Observer " + observer + " was not registered.");
        }
    }

    @Override
    public void setData(List<Channel> data) {
        super.setData(data);
        // Observers are called over a copy, so one may register or unregister during onChanged
        // without a ConcurrentModificationException.
        for (RecyclerView.AdapterDataObserver observer : new ArrayList<>(observers)) {
            observer.onChanged();
        }
    }

    /**
     * Must be balanced by stop(), which removes the live EPG listener again.
     */
    public void start() {
        LiveEPGDataManager.getInstance().registerListener(this);
    }

    @Override
    public void stop() {
        super.stop();
        LiveEPGDataManager.getInstance().unregisterListener(this);
    }

    /**
     * Shows the data at hand at once; fresh data comes through onDataChanged while started.
     */
    public void updateData() {
        LiveEPGDataManager manager = LiveEPGDataManager.getInstance();
        // The manager is given this listener and hands it the data it holds; refreshIfNeeded then
        // leaves it to the manager whether to fetch again, and any new data arrives through
        // onDataChanged while the stripe is registered.
        manager.getData(this);
        manager.refreshIfNeeded();
    }

    @Override
    public void onDataChanged(List<Channel> channelList, TimeRange timeRange, List<ChannelProgramList> epgData) {
        // A null channel list gives an empty list, so the stripe is emptied rather than left
        // showing old channels.
        List<Channel> channels = new ArrayList<>();
        if (channelList != null) {
            for (Channel channel : channelList) {
                // A channel is kept only if it has live TV access and a logo URL; one without a
                // logo URL is dropped even if the user has access.
                if (channel.hasLiveTvAccess() && AppUtility.getChannelLogoUrl(channel, context.getResources()) != null) {
                    channels.add(channel);
                }
            }
        }
        setData(channels);
    }

    private static Program getCurrentProgram(Object item) {
        // The lookup uses the channel id and the current moment and is repeated on every call, so
        // each value reflects the time at which it is bound.
        return LiveEPGDataManager.getInstance().getProgramAt(((Channel) item).getChannelId(), new Date());
    }

    private final View.OnClickListener channelClickListener = view -> {
        // The tag is the channel object itself, because getTag returns the item unchanged.
        Channel channel = (Channel) view.getTag();
        if (channel != null) {
            PlayerHelper.openLiveStreamPlayer(channel, view.getContext());
        }
    };

    private class ChannelCarouselAdapter extends CarouselAdapter<Object> {

        ChannelCarouselAdapter(List data, int width) {
            // The same listener is given for both click slots, so each of them starts the
            // channel's live stream.
            super(data, width, 50, channelClickListener, channelClickListener, theme);
        }

        @Override
        protected int getChannelId(Object item) {
            return ((Channel) item).getChannelId();
        }

        @Override
        protected String getChannelName(Object item) {
            return ((Channel) item).getName();
        }

        @Override
        protected String getThumbnailUrl(Object item, int width, int height) {
            Program program = getCurrentProgram(item);
            return program != null ? program.getThumbnailUrl(width, height) : null;
        }

        @Override
        protected CharSequence getName(Object item) {
            Program program = getCurrentProgram(item);
            // A channel with no program on air shows its own name instead.
            return program != null ? program.getName() : ((Channel) item).getName();
        }

        @Override
        protected Object getTag(Object item) {
            return item;
        }

        /**
         * Progress is counted in seconds of the program now on air; without one the bar is hidden.
         */
        @Override
        protected int getProgressMax(Object item) {
            Program program = getCurrentProgram(item);
            // Example: a program that runs for 90 minutes lasts 5,400,000 ms, so the maximum is
            // 5400; a maximum of 0 hides the bar.
            return program != null ? (int) ((program.getEndTimeMillis() - program.getStartTimeMillis()) / 1000) : 0;
        }

        @Override
        protected int getProgress(Object item) {
            Program program = getCurrentProgram(item);
            // Example: 45 minutes into that program, 2,700,000 ms have passed, so progress is
            // 2700, which fills half the bar.
            return program != null ? (int) ((System.currentTimeMillis() - program.getStartTimeMillis()) / 1000) : 0;
        }

        @Override
        protected int getProgressBarColor(Object item) {
            // This returns a colour resource id, not a colour value.
            return R.color.red_600;
        }

        @Override
        protected Drawable getSvodLogoRes(Object item, Context context) {
            // Live channels carry no SVOD logo.
            return null;
        }
    }
}

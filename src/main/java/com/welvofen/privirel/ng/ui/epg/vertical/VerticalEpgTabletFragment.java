/*
 * Shows one page of the vertical guide: a RecyclerView grid of programmes for a fixed group of
 * channels, with a logo bar above it. Channels, column count and start time arrive as arguments
 * from newInstance. While started, it listens for programme data, highlights and reminders and
 * requests data for its channels over the parent's range. While visible, its scrolls are reported
 * to the parent VerticalEpgPagerFragment, which in turn calls setCurrentTime and refreshLayout on
 * it; ignoreScroll keeps a relayout from being reported back.
 */
package com.welvofen.privirel.ng.ui.epg.vertical;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.model.ChannelManager;
import com.welvofen.privirel.ng.model.EPGDataManager;
import com.welvofen.privirel.ng.ui.TypefaceHandler;
import com.welvofen.privirel.ng.ui.epg.EpgFragment;
import com.welvofen.privirel.ng.ui.epg.EpgHighlightManager;
import com.welvofen.privirel.ng.ui.epg.EpgHighlightOption;
import com.welvofen.privirel.ng.ui.epg.common.EpgUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.Channel;
import privirel.ng.data.Program;

public class VerticalEpgTabletFragment extends Fragment implements EPGDataManager.EPGDataListener, EpgHighlightManager.HighlightsListener {

    /**
     * Argument keys; ARG_TIMESTAMP is also the key for the saved time.
     */
    private static final String ARG_COLUMNS = "columns";
    private static final String ARG_TIMESTAMP = "current_time";
    private static final String ARG_CHANNELS = "channels";
    private RecyclerView recyclerView;
    private VerticalEpgDataAdapter adapter;
    private long currentTime;
    private VerticalEpgLayoutManager layoutManager;
    private List channels;
    private int[] channelIdList;
    private int columns;
    /**
     * Set by refreshLayout so the one onScrolled caused by that relayout is not sent to the
     * parent; onScrolled clears it after each callback.
     */
    private boolean ignoreScroll = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        channels = getArguments().getParcelableArrayList(ARG_CHANNELS);
        channelIdList = ChannelManager.getChannelIds(channels);
        currentTime = getArguments().getLong(ARG_TIMESTAMP);
        columns = getArguments().getInt(ARG_COLUMNS);
        if (savedInstanceState != null) {
            // A saved time takes precedence over the time given in the arguments.
            currentTime = savedInstanceState.getLong(ARG_TIMESTAMP, currentTime);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.epg_tablet_vertical, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.epg_recycler);

        adapter = new VerticalEpgDataAdapter(getContext());
        adapter.setChannelList(channels);
        adapter.setReminders(PrivirelApplication.getInstance().getReminderManager().getUpcomingReminders());

        // The layout manager is declared by the inflated layout, so that layout must use
        // VerticalEpgLayoutManager or this cast fails.
        layoutManager = (VerticalEpgLayoutManager) recyclerView.getLayoutManager();
        layoutManager.getTimelineDecoration().setTypeFace(TypefaceHandler.getCustomTypeface(getContext(), null, "Jost", Typeface.BOLD));
        layoutManager.setColumnCount(columns);
        layoutManager.setCurrentTime(currentTime, true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        recyclerView.setItemAnimator(null);
        RecyclerView.RecycledViewPool viewPool = new RecyclerView.RecycledViewPool();
        // Keeps up to 200 recycled views of view type 0 in a pool private to this page.
        viewPool.setMaxRecycledViews(0, 200);
        recyclerView.setRecycledViewPool(viewPool);


        // setUserVisibleHint may run before the view exists and then does nothing, so the current
        // hint is applied here once recyclerView is set.
        enableScrollListener(getUserVisibleHint());

        LinearLayout layout = (LinearLayout) rootView.findViewById(R.id.channel_bar);

        // 4 dp in pixels, used as top and bottom padding of each logo.
        int padding = (int) (getResources().getDisplayMetrics().density * 4);
        int channelViews = 0;

        Integer logoHeight = 60;
        Integer logoWidth = 100;

        for (Channel channel : (List<Channel>) channels) {
            AppUtility.loadChannelLogo(channel, createChannelLogoView(layout, padding), logoWidth, logoHeight, getContext(), 0, null);
            channelViews++;
        }

        // Adds empty logo slots so a short page lines up with full ones, e.g. 3 columns with 1
        // channel adds 2 empty slots.
        for (int i = 0; i < columns - channelViews; i++) {
            createChannelLogoView(layout, padding);
        }


        return rootView;
    }

    private ImageView createChannelLogoView(LinearLayout layout, int padding) {
        View line = new View(getContext());
        line.setBackgroundResource(R.color.vertical_epg_line_color);
        line.setWillNotDraw(false);
        // A 1-pixel separator precedes each logo slot.
        layout.addView(line, new LinearLayout.LayoutParams(1, LinearLayout.LayoutParams.MATCH_PARENT));

        ImageView imageView = new ImageView(getContext());
        // Zero width with weight 1 gives every logo slot an equal share of the bar.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        layoutParams.weight = 1;
        imageView.setPadding(0, padding, 0, padding);
        layout.addView(imageView, layoutParams);
        return imageView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the time is saved; channels and column count come back from the arguments.
        outState.putLong(ARG_TIMESTAMP, currentTime);
    }

    @Override
    public void onStart() {
        super.onStart();
        PrivirelApplication application = PrivirelApplication.getInstance();
        EPGDataManager epgManager = application.getEPGDataManager();
        epgManager.addListener(this);


        // The parent must be a VerticalEpgPagerFragment; data for this page's channels is
        // requested over the parent's current range.
        epgManager.getData(channelIdList, ((VerticalEpgPagerFragment) getParentFragment()).getCurrentRange());
        application.getEpgHighlightManager().addListener(this);

        // The adapter exists only after onCreateView; the click listeners go to the root EPG
        // fragment.
        if (adapter != null) {
            application.getReminderManager().addListener(adapter);
            EpgFragment epgFragment = EpgUtility.getRoot(this);
            adapter.setOnProgramClickedListener(epgFragment);
            adapter.setOnPlayClickedListener(epgFragment);
            adapter.setOnRecordClickedListener(epgFragment);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        PrivirelApplication application = PrivirelApplication.getInstance();
        EPGDataManager epgManager = application.getEPGDataManager();
        // Undoes the registrations made in onStart.
        epgManager.removeListener(this);
        application.getEpgHighlightManager().removeListener(this);

        if (adapter != null) {
            application.getReminderManager().removeListener(adapter);
            adapter.cleanup();
        }
    }

    @Override
    public void onChannelDataChanged(int index, Program[] programs) {
        adapter.setChannelPrograms(index, programs);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the visible page reports scrolling; a hidden page is reset to its stored time.
        enableScrollListener(isVisibleToUser);
    }

    private void enableScrollListener(boolean enable) {
        if (recyclerView != null) {


            if (enable) {
                recyclerView.addOnScrollListener(scrollListener);
            } else {
                recyclerView.removeOnScrollListener(scrollListener);
                // With the listener removed, the page is snapped back to currentTime and laid out
                // again.
                layoutManager.setCurrentTime(currentTime, true);
                layoutManager.requestLayout();
            }
        }
    }

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            // Window start and end of the visible programmes, or null, in which case nothing is
            // reported.
            Pair times = layoutManager.getCurrentTimeWindow();

            if (times != null && !ignoreScroll) {
                currentTime = (Long) times.first;
                VerticalEpgPagerFragment frag = (VerticalEpgPagerFragment) getParentFragment();
                frag.setCurrentTimeWindow(VerticalEpgTabletFragment.this, times);
            }
            ignoreScroll = false;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // When scrolling settles, the parent redraws all other pages at the time this page
            // reported.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                VerticalEpgPagerFragment frag = (VerticalEpgPagerFragment) getParentFragment();
                frag.requestLayouts(VerticalEpgTabletFragment.this);
            }
        }
    };


    public void refreshLayout() {
        if (layoutManager != null) {
            // Stops any running fling before jumping, and marks the next scroll callback to be
            // ignored.
            ignoreScroll = true;
            recyclerView.stopScroll();
            layoutManager.setCurrentTime(currentTime, true);
            layoutManager.requestLayout();
        }
    }

    /**
     * Records the time without requesting a layout; moveToTime follows it with refreshLayout,
     * while setCurrentTimeWindow leaves the redraw to requestLayouts.
     */
    public void setCurrentTime(long time) {
        currentTime = time;
        if (layoutManager != null) {
            layoutManager.setCurrentTime(currentTime, false);
        }
    }

    public static VerticalEpgTabletFragment newInstance(List channels, long currentTime, int columns) {

        VerticalEpgTabletFragment f = new VerticalEpgTabletFragment();
        Bundle bundle = new Bundle();
        // Copied into an ArrayList because the bundle stores only ArrayList.
        bundle.putParcelableArrayList(ARG_CHANNELS, new ArrayList<Channel>(channels));
        bundle.putLong(ARG_TIMESTAMP, currentTime);
        bundle.putInt(ARG_COLUMNS, columns);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onHighlightChanged(EpgHighlightOption selectedOption) {
        // A highlight change rebinds every item.
        adapter.notifyDataSetChanged();
    }
}

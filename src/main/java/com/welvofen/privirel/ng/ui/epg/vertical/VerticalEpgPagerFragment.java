/*
 * Hosts the vertical programme guide as a pager of pages, each a VerticalEpgTabletFragment showing
 * a fixed group of channels side by side. setChannels splits the channel list into groups of
 * `columns` and hands them to EpgPagerAdapter. The fragment owns the shared viewing time
 * (lastTimePosition) and the loaded TimeRange. A scrolling page reports its time window through
 * setCurrentTimeWindow, and the new time is pushed to every other page, to the day strip and to
 * the root EPG fragment. Whenever the range has to move to cover a new time, the fragment asks
 * EPGDataManager to load programmes for all channels over the new range.
 */
package com.welvofen.privirel.ng.ui.epg.vertical;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.ui.epg.common.CurrentDateDecoration;
import com.welvofen.privirel.ng.ui.epg.common.DayAdapter;
import com.welvofen.privirel.ng.ui.epg.common.DayOnSelectedChangedListener;
import com.welvofen.privirel.ng.ui.epg.common.EpgSubFragment;
import com.welvofen.privirel.ng.ui.epg.common.EpgUtility;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.ListUtils;

import privirel.model.Utility;
import privirel.ng.data.Channel;
import privirel.ng.data.TimeRange;

public class VerticalEpgPagerFragment extends EpgSubFragment {


    private static final String TAG = "VerticalEpgPagerFragment";
    /**
     * Ids of every channel from the last setChannels call, in list order; requestMorePrograms
     * sends this array together with range.
     */
    private int[] channelIdList;
    private EpgPagerAdapter pagerAdapter;
    private ViewPager pager;
    /**
     * Number of channels shown side by side on one page, fixed in onCreate from the screen width.
     */
    private int columns;
    private DayAdapter dayAdapter;
    /**
     * Epoch-millisecond time the guide is positioned at; it is saved across recreation under
     * "current_time".
     */
    private long lastTimePosition;
    /**
     * Programme time span requested from EPGDataManager; it is moved in place whenever a new time
     * falls outside it.
     */
    private TimeRange range;
    private DayOnSelectedChangedListener selectedDayChangedListener;
    private long showChannelId;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Date today = new Date();
        range = new TimeRange(today, today);
        range.expandRangeBackwardsAndForwards(48);

        // Pixels per sp, which includes the user's font scale; for example, 1200 px at 2.0 px/sp
        // gives 600 sp, not above 625, so 2 columns.
        float spUnit = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 1.0F, getResources().getDisplayMetrics());
        if (getResources().getDisplayMetrics().widthPixels / spUnit > 625.0F) {
            columns = 3;
        } else {
            columns = 2;
        }

        // The argument supplies the starting time, and a saved state, when present, overrides it.
        lastTimePosition = getArguments().getLong("current_time");
        if (savedInstanceState != null) {
            lastTimePosition = savedInstanceState.getLong("current_time", lastTimePosition);
        }

        // Moves the range to cover the starting time before any data is requested.
        EpgUtility.moveRangeToCover(range, lastTimePosition, 48);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("current_time", lastTimePosition);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Utility.Log.d(TAG, "onCreateView");

        View view = inflater.inflate(R.layout.guide, container, false);
        pager = (ViewPager) view.findViewById(R.id.epg_pager);
        // The adapter is given the starting time and column count so that pages it creates open at
        // that time.
        pagerAdapter = new EpgPagerAdapter(getChildFragmentManager(), lastTimePosition, columns);
        pager.setAdapter(pagerAdapter);

        RecyclerView recyclerView = view.findViewById(R.id.day_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        dayAdapter = new DayAdapter(requireContext());
        dayAdapter.setSelectedFromTime(lastTimePosition);
        recyclerView.setAdapter(dayAdapter);

        recyclerView.addItemDecoration(new CurrentDateDecoration(ContextCompat.getColor(getContext(), R.color.secondary_blue_600), getResources().getDimensionPixelSize(R.dimen.epg_current_date_indicator_height)));
        // Scrolls the day strip so the day picked from lastTimePosition is visible.
        recyclerView.scrollToPosition(dayAdapter.getSelected());

        view.findViewById(R.id.today_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Today resets the shared time, the day selection and every page, and reloads data
                // only if the range had to move.
                long today = System.currentTimeMillis();
                lastTimePosition = today;
                dayAdapter.setSelectedFromTime(today);
                moveToTime(today);
                if (EpgUtility.moveRangeToCover(range, today, 48)) {
                    requestMorePrograms();
                }
            }
        });

        // Created here because it needs the day RecyclerView; onStart attaches it to the day
        // adapter and onStop detaches it.
        selectedDayChangedListener = new DayOnSelectedChangedListener(recyclerView, getResources().getDimensionPixelSize(R.dimen.epg_date_indicator_scroll_estimate));
        return view;
    }


    @Override
    public void onStart() {
        Utility.Log.v(TAG, "onStart");
        super.onStart();
        // dayAdapter is null if the view was never created.
        if (dayAdapter != null) {
            dayAdapter.setItemOnClickListener(dayClickedListener);
            dayAdapter.setOnSelectedChangedListener(selectedDayChangedListener);
        }

        PrivirelApplication.getInstance().setSelectedContentCategory(PrivirelApplication.ContentCategory.Epg);
    }

    @Override
    public void onStop() {
        Utility.Log.v(TAG, "onStop");
        super.onStop();
        if (dayAdapter != null) {
            dayAdapter.setOnSelectedChangedListener(null);
        }
    }

    /**
     * Called by a page when its scroll settles; every other page redraws at its current time, and
     * the caller is skipped because it already shows it.
     */
    void requestLayouts(VerticalEpgTabletFragment caller) {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof VerticalEpgTabletFragment && fragment != caller) {
                VerticalEpgTabletFragment tablet = (VerticalEpgTabletFragment) fragment;
                tablet.refreshLayout();
            }
        }
    }

    /**
     * times holds the visible window start (first) and end (second) in epoch milliseconds; the
     * start becomes the shared time everywhere.
     */
    void setCurrentTimeWindow(VerticalEpgTabletFragment caller, Pair times) {

        lastTimePosition = (Long) times.first;
        pagerAdapter.setCurrentTime((Long) times.first);
        dayAdapter.setSelectedFromTime((Long) times.first);
        setCurrentTime(times, caller);

        // Midpoint of the window, e.g. first 1000 and second 5000 give 1000 + 4000 / 2 = 3000; the
        // range is moved to cover this point.
        long center = (Long) times.first + ((Long) times.second - (Long) times.first) / 2;
        if (EpgUtility.moveRangeToCover(range, center, 48)) {
            requestMorePrograms();
        }

        EpgUtility.getRoot(this).setCurrentTime((Long) times.first);

    }

    /**
     * Only records the time on the other pages without relayout; they are redrawn later through
     * requestLayouts when the caller's scroll goes idle.
     */
    private void setCurrentTime(Pair times, VerticalEpgTabletFragment caller) {

        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof VerticalEpgTabletFragment && fragment != caller) {
                VerticalEpgTabletFragment tablet = (VerticalEpgTabletFragment) fragment;
                tablet.setCurrentTime((Long) times.first);
            }
        }
    }

    @Override
    public void scrollToChannel(Channel channel) {
        if (pagerAdapter != null) {
            // selectChannel returns page 0 when the channel is on no page.
            int index = pagerAdapter.selectChannel(channel);
            pager.setCurrentItem(index);
        }
    }

    @Override
    public void setChannels(List channels) {
        // The id array must be rebuilt before requestMorePrograms, which sends it.
        channelIdList = new int[channels.size()];
        for (int i = 0; i < channels.size(); i++) {
            Channel channel = (Channel) channels.get(i);
            channelIdList[i] = channel.getChannelId();
        }

        requestMorePrograms();
        // partition makes consecutive groups, e.g. 7 channels with 3 columns give pages of 3, 3
        // and 1.
        pagerAdapter.setPages(ListUtils.partition(channels, columns));
        if (showChannelId >= 0) {
            int index = pagerAdapter.selectChannel(showChannelId);
            pager.setCurrentItem(index, false);
            // -1 marks that no channel is waiting to be shown, so later setChannels calls keep the
            // current page.
            showChannelId = -1;
        }
    }

    /**
     * Unlike setCurrentTime, this also redraws every page, the caller included; refreshLayout sets
     * ignoreScroll so the resulting scroll is not reported back.
     */
    private void moveToTime(long timestamp) {
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        for (Fragment fragment : fragments) {

            if (fragment instanceof VerticalEpgTabletFragment) {
                VerticalEpgTabletFragment epg = (VerticalEpgTabletFragment) fragment;
                epg.setCurrentTime(timestamp);
                epg.refreshLayout();
            }
        }
    }

    TimeRange getCurrentRange() {
        return range;
    }

    private void requestMorePrograms() {
        Utility.Log.d(TAG, "set range " + range);
        PrivirelApplication.getInstance().getEPGDataManager().setActiveChannelTimeRange(channelIdList, range);
    }

    /**
     * Created with the fragment so onStart can attach it to the day adapter.
     */
    private DayAdapter.ItemOnClickListener dayClickedListener = new DayAdapter.ItemOnClickListener() {
        @Override
        public void onItemClicked(int index, Date date) {
            // Choosing a day moves the shared time to that date's timestamp.
            lastTimePosition = date.getTime();

            // Move Epg days position
            moveToTime(lastTimePosition);

            if (EpgUtility.moveRangeToCover(range, date.getTime(), 48)) {
                requestMorePrograms();
            }

            // Marks the day selected only after the pages and the range have been updated.
            dayAdapter.setSelected(index);
        }
    };

    /**
     * Builds one VerticalEpgTabletFragment per channel group; page count equals the number of
     * groups.
     */
    private static class EpgPagerAdapter extends FragmentStatePagerAdapter {

        private List pages = new ArrayList<List<Channel>>();
        /**
         * Time given to pages created from now on; setCurrentTimeWindow keeps it current.
         */
        private long currentTime;
        private final int columns;
        private Handler handler;

        {
            // Handler bound to the constructing thread's looper, used by setPages for the delayed
            // notification.
            handler = new Handler();
        }

        EpgPagerAdapter(FragmentManager fm, long currentTime, int columns) {
            super(fm);
            this.currentTime = currentTime;
            this.columns = columns;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public androidx.fragment.app.Fragment getItem(int position) {
            List<Channel> channels = (List<Channel>) pages.get(position);
            return VerticalEpgTabletFragment.newInstance(channels, currentTime, columns);
        }

        /**
         * POSITION_UNCHANGED keeps the existing page fragment; POSITION_NONE makes the pager drop
         * it and build a new one through getItem on notifyDataSetChanged.
         */
        @Override
        public int getItemPosition(Object object) {
            List channels = ((VerticalEpgTabletFragment) object).getArguments().getParcelableArrayList("columns");
            if (channels != null && channels.size() == columns) {
                return POSITION_UNCHANGED;
            }
            return POSITION_NONE;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            try {
                // If restoring saved page state throws, the error is logged and the pager goes on
                // without that state.
                super.restoreState(state, loader);
            } catch (Exception e) {
                Utility.Log.e("TAG", "Error Restore State of Fragment : " + e.getMessage(), e);
            }
        }

        public void setPages(List pages) {
            this.pages = pages;
            notifyDataSetChanged();

            // notify once more on the next message loop pass
            handler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });

        }

        int selectChannel(Channel channel) {
            for (int i = 0; i < pages.size(); i++) {
                List<Channel> cs = (List<Channel>) pages.get(i);
                if (cs.contains(channel)) {
                    return i;
                }
            }
            return 0;
        }

        /**
         * Linear search over every page by channel id; returns 0 when no page has the id.
         */
        int selectChannel(long channelId) {
            for (int i = 0; i < pages.size(); i++) {
                List<Channel> cs = (List<Channel>) pages.get(i);
                for (Channel channel : cs) {
                    if (channel.getChannelId() == channelId) {
                        return i;
                    }
                }
            }
            return 0;
        }

        public void setCurrentTime(long time) {
            this.currentTime = time;
        }
    }
}

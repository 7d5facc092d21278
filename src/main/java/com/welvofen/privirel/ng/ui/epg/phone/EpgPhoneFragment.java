/*
 * Hosts the phone EPG: a ViewPager with one EpgPhoneChannelListFragment per channel, a tab strip
 * of channel logos, and buttons that open the channel selector and the highlights view in the root
 * EpgFragment. It owns currentlyScrolledTime, the time that all channel pages share. Pages read it
 * to position themselves, write it as they scroll, and every write is passed on to the root
 * fragment. The time comes from the arguments, is saved with instance state, and is reset to now
 * after a pause of more than ten minutes. The pager's page state and channel list are saved as
 * well, so a recreated view can restore them.
 */
package com.welvofen.privirel.ng.ui.epg.phone;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.astuetz.viewpager.extensions.PagerSlidingTabStrip;
import com.welvofen.privirel.R;
import com.welvofen.privirel.ng.model.AppUtility;
import com.welvofen.privirel.ng.ui.epg.EpgFragment;
import com.welvofen.privirel.ng.ui.epg.common.EpgSubFragment;
import com.welvofen.privirel.ng.ui.epg.common.EpgUtility;
import com.welvofen.privirel.ng.ui.picasso.transformations.SolidBackgroundTransformation;
import com.welvofen.privirel.ng.ui.tutorial.TutorialManager;
import com.welvofen.privirel.ui.PrivirelApplication;

import java.util.ArrayList;
import java.util.List;

import privirel.ng.data.Channel;

public class EpgPhoneFragment extends EpgSubFragment implements View.OnClickListener {

    private View channelGridButton;
    private View highlightsButton;
    private ViewPager viewPager;
    private PagerSlidingTabStrip channelSelector;
    /**
     * Milliseconds since the epoch. Channel pages treat values of 0 or less as not set.
     */
    private long currentlyScrolledTime;
    private ChannelPagerAdapter channelPagerAdapter;

    /**
     * elapsedRealtime at the last pause, or 0 before the first pause.
     */
    private long wentToPauseTimestamp;

    @Override
    public void onClick(View v) {
        EpgFragment parent = EpgUtility.getRoot(this);
        // The clicked view is matched by identity against the two buttons.
        if(v == channelGridButton) {
            parent.showChannelSelector();
        } else if (v == highlightsButton) {
            parent.showHighlightsView();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments must not be null. A missing key gives 0.
        currentlyScrolledTime = args.getLong("current_time");
        if(savedInstanceState != null) {
            // A saved value takes precedence. If it is missing, the argument value is kept.
            currentlyScrolledTime = savedInstanceState.getLong("current_time", currentlyScrolledTime);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.epg_phone, container, false);

        channelGridButton = view.findViewById(R.id.channel_grid_button);
        channelGridButton.setOnClickListener(this);

        highlightsButton = view.findViewById(R.id.highlights_button);
        highlightsButton.setOnClickListener(this);

        viewPager = (ViewPager)view.findViewById(R.id.epg_channel_pager);
        channelPagerAdapter = new ChannelPagerAdapter(getContext(), getChildFragmentManager());
        viewPager.setAdapter(channelPagerAdapter);
        channelSelector = ((PagerSlidingTabStrip)view.findViewById(R.id.epg_channel_pager_tab_strip));
        channelSelector.setViewPager(viewPager);

        // Restore the channel list.
        if(savedInstanceState != null && savedInstanceState.containsKey("pager_adapter_state"))
        {
            Parcelable savedChannels = savedInstanceState.getParcelable("pager_adapter_state");
            // Restored after the pager and tab strip are wired up. The Channel class loader is
            // passed so the saved channels can be unparceled.
            channelPagerAdapter.restoreState(savedChannels, Channel.class.getClassLoader());
        }

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // elapsedRealtime is unaffected by wall clock changes, so the pause length is measured
        // reliably.
        wentToPauseTimestamp = SystemClock.elapsedRealtime();
    }

    @Override
    public void onResume() {
        super.onResume();
        long now = SystemClock.elapsedRealtime();
        // Example: a pause 11 minutes long gives 660000 ms, which is more than 600000, so the time
        // becomes now. The first resume, with the timestamp at 0, is skipped.
        if(wentToPauseTimestamp > 0 && (now - wentToPauseTimestamp) > 10 * 60* 1000) {
            // Update current time when previous pause occurred over 10 minutes ago
            setCurrentlyScrolledTime(System.currentTimeMillis());
        }
        PrivirelApplication.getInstance().setSelectedContentCategory(PrivirelApplication.ContentCategory.Epg);
        TutorialManager.showTutorialDelayed(getActivity(), channelGridButton, TutorialManager.TutorialId.EpgChannelSelector, R.string.tutorial_epg_channel_selector, "epg-view");
        TutorialManager.showTutorialDelayed(getActivity(), highlightsButton, TutorialManager.TutorialId.EpgHighlight, R.string.tutorial_epg_highlight, "epg-view");
    }

    @Override
    public void setChannels(List<Channel> channels) {
        channelPagerAdapter.setChannels(channels);
        // The tab strip rebuilds its logo tabs from the new count.
        channelSelector.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putLong("current_time", currentlyScrolledTime);

        // For smooth state restore (when for example switching theme), save the pager data
        if(channelPagerAdapter != null) {
            outState.putParcelable("pager_adapter_state", channelPagerAdapter.saveState());
        }
    }

    @Override
    public void scrollToChannel(Channel channel) {
        // A negative index means the channel is not in the list, and the pager stays where it is.
        int position = channelPagerAdapter.getChannelPosition(channel);
        if(position >= 0) {
            viewPager.setCurrentItem(position);
        }
    }

    long getCurrentlyScrolledTime()
    {
        return currentlyScrolledTime;
    }

    /**
     * Channel pages call this while scrolling. The time is forwarded to the root fragment too.
     */
    void setCurrentlyScrolledTime(long time) {
        currentlyScrolledTime = time;
        EpgFragment parent = EpgUtility.getRoot(this);
        parent.setCurrentTime(time);
    }

    /**
     * Creates channel pages on demand from the channel list. Its page state and list are saved
     * together through saveState and restoreState.
     */
    private static class ChannelPagerAdapter extends FragmentStatePagerAdapter implements PagerSlidingTabStrip.TabCustomViewProvider
    {
        private List<Channel> channels = new ArrayList<>();
        private final Context context;

        private ChannelPagerAdapter(Context context, FragmentManager fm)
        {
            super(fm);
            this.context = context;
        }

        public int getChannelPosition(Channel channel) {
            return channel.getListIndex(channels);
        }

        @Override
        public Fragment getItem(int position) {
            Channel channel = channels.get(position);
            EpgPhoneChannelListFragment fragment = new EpgPhoneChannelListFragment();
            Bundle arguments = new Bundle();
            // The page reads this key in its onCreate.
            arguments.putParcelable("channel", channel);
            fragment.setArguments(arguments);
            return fragment;
        }

        @Override
        public int getCount() {
            // The list can be null after a restore whose bundle has no channel list.
            return channels != null ? channels.size() : 0;
        }

        /**
         * Each page holds the channel it was made for, so a changed channel list rebuilds the
         * pages.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // No title, because each tab is a custom logo view.
            return null;
        }

        @Override
        public View getPageTabCustomView(int position) {
            Channel channel = channels.get(position);
            // Inflated without a parent, so the layout's root must be an ImageView.
            ImageView view = (ImageView) LayoutInflater.from(context).inflate(R.layout.epg_phone_channel_item, null);
            SolidBackgroundTransformation background = new SolidBackgroundTransformation(ContextCompat.getColor(context, R.color.channel_logo_background));
            AppUtility.loadChannelLogo(channel.getChannelId(), view, null, context, R.drawable.channel_placeholder_small_noshadow, background);
            return view;
        }

        @Override
        public void restoreState(Parcelable arg, ClassLoader loader) {
            // super restores the saved pages first. notifyDataSetChanged then rebuilds them for
            // the restored channels, because getItemPosition returns POSITION_NONE.
            super.restoreState(arg, loader);
            if (arg instanceof Bundle) {
                Bundle bundle = ((Bundle) arg);
                if (bundle.containsKey("channels")) {
                    List<Channel> savedChannels = bundle.getParcelableArrayList("channels");
                    channels = savedChannels;
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public Parcelable saveState() {
            // The page state of super and the channel list are saved, restored in restoreState.
            Bundle savedState = (Bundle) super.saveState();
            // super.saveState can return null when it has nothing to save, so a new Bundle is
            // used.
            if (savedState == null) {
                savedState = new Bundle();
            }
            // Only an ArrayList can be stored. Any other List is not saved, and restoreState then
            // keeps the list it already has.
            if (channels instanceof ArrayList)
                savedState.putParcelableArrayList("channels", (ArrayList) channels);
            return savedState;
        }

        public void setChannels(List<Channel> channels) {
            // The list reference is kept as given, and the pages are rebuilt.
            this.channels = channels;
            notifyDataSetChanged();
        }
    }
}
